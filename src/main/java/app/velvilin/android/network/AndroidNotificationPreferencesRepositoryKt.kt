/*
 * Decodes a response body into AndroidNotificationPreferences, reading the account id and one flag
 * per category from the nested preferences object.
 */
@file:JvmName("AndroidNotificationPreferencesRepositoryKt")

package app.velvilin.android.network

import org.json.JSONObject

public fun decodeNotificationPreferences(body: String): AndroidNotificationPreferences {
    val values = JSONObject(body).getJSONObject("preferences")
    return AndroidNotificationPreferences(
        accountId = values.getString("appUserId"),
        values = NotificationPreferenceCategory.entries.associateWith { category ->
            // Every category must be present as a real JSON boolean.
            check(values.get(category.wireKey) is Boolean) { "invalid_notification_preference" }
            // Runs only after the check, so string values such as "true" that getBoolean would
            // accept never get through.
            values.getBoolean(category.wireKey)
        }
    )
}
