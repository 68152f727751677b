/*
 * Turns a JSON events response into AndroidJudgeEvent values, with defaults for most fields.
 */
@file:JvmName("VelviLinJudgeEventsApiKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

fun parseJudgeEvents(body: String): List<AndroidJudgeEvent> {
    val json = JSONObject(body)
    // A missing events array yields an empty list instead of an error.
    val array = json.optJSONArray("events") ?: JSONArray()
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // Only id is required, because getString throws when it is absent. optString gives an
        // empty string for a missing clubId, clubName, city or scheduledAt.
        AndroidJudgeEvent(
            id = item.getString("id"),
            clubId = item.optString("clubId"),
            title = item.optString("title", "Вечер игр"),
            clubName = item.optString("clubName"),
            city = item.optString("city"),
            scheduledAt = item.optString("scheduledAt"),
            timezone = item.optString("timezone", "Europe/Moscow"),
            hasLiveGame = item.optBoolean("hasLiveGame"),
            status = item.optString("status", "scheduled"),
        )
    }
}
