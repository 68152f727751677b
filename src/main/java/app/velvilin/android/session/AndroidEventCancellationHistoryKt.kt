/*
 * Converts cancelled-evening history to and from a JSON array string. Both directions pass rows
 * through the bounding filter, so stored and loaded lists hold at most 30 complete entries with
 * unique ids.
 */
@file:JvmName("AndroidEventCancellationHistoryKt")

package app.velvilin.android.session

import org.json.JSONArray
import org.json.JSONObject

// Drops incomplete rows and duplicate ids, keeping at most 30 entries.
fun boundedCancelledEveningHistory(rows: List<CancelledEveningHistoryEntry>): List<CancelledEveningHistoryEntry> =
    rows.filter { it.id.isNotBlank() && it.clubId.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { it.id }
        .take(30)

/**
 * The filter runs before writing, so input order is kept and the first row with a given id wins.
 */
fun encodeCancelledEveningHistory(rows: List<CancelledEveningHistoryEntry>): String =
    JSONArray().also { encoded ->
        boundedCancelledEveningHistory(rows).forEach { row ->
            encoded.put(
                JSONObject()
                    .put("id", row.id)
                    .put("clubId", row.clubId)
                    .put("title", row.title)
                    .put("scheduledAt", row.scheduledAt)
                    .put("timezone", row.timezone),
            )
        }
    }.toString()

/**
 * A missing id, clubId or title, or any malformed JSON, throws inside runCatching and empties the
 * whole result, not just that row.
 */
fun decodeCancelledEveningHistory(raw: String?): List<CancelledEveningHistoryEntry> =
    runCatching {
        val decoded = JSONArray(raw ?: "[]")
        (0 until decoded.length()).map { index ->
            decoded.getJSONObject(index).run {
                // An absent scheduledAt becomes an empty string.
                CancelledEveningHistoryEntry(
                    id = getString("id"),
                    clubId = getString("clubId"),
                    title = getString("title"),
                    scheduledAt = optString("scheduledAt"),
                    timezone = optString("timezone", "Europe/Moscow"),
                )
            }
        }.let(::boundedCancelledEveningHistory)
    }.getOrDefault(emptyList())
