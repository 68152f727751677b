/*
 * Builds live game events from JSON and chooses the text to show for each one. LiveEventPolicy
 * picks between the full text and the public text depending on whether roles may be seen.
 */
package app.velvilin.android.network

import app.velvilin.client.live.LiveEventPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Roles count as visible when either the game or this event allows it. Both texts are trimmed
 * before the choice is made.
 */
fun AndroidLiveEvent.displayText(gameRolesVisible: Boolean): String = LiveEventPolicy.displayText(
    rolesVisible = gameRolesVisible || rolesVisible,
    text = text.trim(),
    publicText = publicText.trim()
)

fun parseLiveEvent(row: JSONObject, index: Int = 0): AndroidLiveEvent? {
    val id = row.optString("id").ifBlank { row.optString("eventType") }
    // A row is dropped only when it has no id, no eventType and no publicText. A row that has only
    // publicText gets the id "event-<index>".
    if (id.isBlank() && row.optString("publicText").isBlank()) return null
    return AndroidLiveEvent(
        id = id.ifBlank { "event-$index" },
        gameId = row.optString("gameId"),
        eventType = row.optString("eventType"),
        phase = row.optString("phase"),
        occurredAt = row.optString("occurredAt"),
        sequenceNumber = row.optInt("sequenceNumber"),
        publicText = row.optString("publicText"),
        text = row.optString("text"),
        rolesVisible = row.optBoolean("rolesVisible"),
        rolesVisibleAfterEvent = if (row.has("rolesVisibleAfterEvent") && !row.isNull("rolesVisibleAfterEvent")) row.optBoolean("rolesVisibleAfterEvent") else null
    )
}

fun parseLiveEvents(body: String): List<AndroidLiveEvent> {
    val rows = JSONObject(body).optJSONArray("events") ?: JSONArray()
    // Dropped rows still use up their index, and the highest sequence numbers come first.
    return (0 until rows.length()).mapNotNull { index ->
        parseLiveEvent(rows.getJSONObject(index), index)
    }.sortedByDescending { it.sequenceNumber }
}
