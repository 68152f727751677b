/*
 * Contract for loading and changing notification preferences; both calls return a full
 * AndroidNotificationPreferences.
 */
package app.velvilin.android.network

public interface AndroidNotificationPreferencesRepository {
    public suspend fun fetch(): AndroidNotificationPreferences

    public suspend fun update(changes: Map<NotificationPreferenceCategory, Boolean>): AndroidNotificationPreferences

    /**
     * Defaults to doing nothing, so implementations need not override it.
     */
    public fun cancelPending() {}
}
