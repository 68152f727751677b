/*
 * Pairs an account id with an on/off flag for each notification category.
 */
package app.velvilin.android.network

public data class AndroidNotificationPreferences(
    val accountId: String,
    val values: Map<NotificationPreferenceCategory, Boolean>
)
