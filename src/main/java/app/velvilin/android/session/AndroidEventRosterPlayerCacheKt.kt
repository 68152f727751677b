/*
 * Helpers for the roster cache's JSON suggestion arrays and for checking a club list's age. Rows
 * are matched by lowercased id, and malformed JSON reads as no rows.
 */
@file:JvmName("AndroidEventRosterPlayerCacheKt")

package app.velvilin.android.session

import java.util.LinkedHashMap

import org.json.JSONArray
import org.json.JSONObject

internal fun filterSuggestionIds(json: String, excludedIds: Set<String>): String {
    val excluded = excludedIds.map(String::lowercase).toSet()
    // With nothing excluded, the input is returned unchanged even if it is not valid JSON.
    // Otherwise invalid JSON becomes "[]".
    if (excluded.isEmpty()) return json
    return json.jsonSuggestionRows()
        .filterNot { it.optString("id").lowercase() in excluded }
        .fold(JSONArray()) { result, row -> result.put(row) }
        .toString()
}

// Club rows come first, replaced by the full-field row with the same id when present; capped at 24.
@Suppress("ReturnCount")
internal fun mergeClubFirstWithFullFields(fullJson: String, clubJson: String): String {
    val fullRows = fullJson.jsonSuggestionRows()
    val full = fullRows.associateBy { it.optString("id").lowercase() }
    val merged = LinkedHashMap<String, JSONObject>()
    // Club rows with a blank or missing id are skipped, and the first club row for each id wins.
    clubJson.jsonSuggestionRows().forEach { row ->
        val id = row.optString("id").lowercase()
        if (id.isBlank()) return@forEach
        merged.putIfAbsent(id, full[id] ?: row)
    }
    // Full rows not yet placed follow in their own order. For example, 5 club rows and 30 full
    // rows sharing 3 ids give 32 entries, cut to the first 24.
    fullRows.forEach { row ->
        val id = row.optString("id").lowercase()
        if (id.isNotBlank()) merged.putIfAbsent(id, row)
    }
    return JSONArray(merged.values.take(24)).toString()
}

private fun String.jsonSuggestionRows(): List<JSONObject> = runCatching {
    JSONArray(this).let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}.getOrDefault(emptyList())

/**
 * Due when the stamp is 0 or less, later than now, or at least 3,600,000 ms (one hour) old.
 */
internal fun clubSnapshotRefreshDue(savedAtMillis: Long, nowMillis: Long): Boolean =
    savedAtMillis <= 0L ||
        savedAtMillis > nowMillis ||
        nowMillis - savedAtMillis >= 60L * 60L * 1_000L

/**
 * Shown only for ages from 0 to 2,592,000,000 ms (30 days), both included, and never for a stamp
 * later than now.
 */
internal fun clubSnapshotWithinDisplayTtl(savedAtMillis: Long, nowMillis: Long): Boolean =
    savedAtMillis > 0L &&
        savedAtMillis <= nowMillis &&
        nowMillis - savedAtMillis <= 30L * 24L * 60L * 60L * 1_000L
