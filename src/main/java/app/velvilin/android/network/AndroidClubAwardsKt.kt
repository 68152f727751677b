/*
 * Turns a JSON response body into club awards, and exposes an awards-only view of a club hall
 * fetch. parseClubAwards reads the "awards" array and relies on clubText to treat JSON null, blank
 * and the literal text "null" alike as empty.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing "awards" array yields an empty list; a malformed body or a non-object element throws
 * JSONException.
 */
internal fun parseClubAwards(body: String): List<AndroidClubAward> {
    val awards = JSONObject(body).optJSONArray("awards") ?: JSONArray()
    return (0 until awards.length()).map { index ->
        val item = awards.getJSONObject(index)
        // Falls back to "name" only when "title" is empty after clubText cleaning.
        val title = item.clubText("title").ifBlank { item.clubText("name") }
        // Takes the first non-empty key in this order, so {"year":"2023","season":"Spring"} gives
        // "Spring".
        val season = listOf("recipientName", "occurredOn", "season", "year", "tournamentName")
            .firstNotNullOfOrNull { key -> item.clubText(key).ifBlank { null } }
            .orEmpty()
        AndroidClubAward(title = title, season = season)
    }.filter { it.title.isNotBlank() }
}

/**
 * Absent keys and JSON null both give ""; a value of " null " trims to "null" and also gives "".
 */
internal fun JSONObject.clubText(key: String): String =
    if (isNull(key)) "" else optString(key).trim().takeUnless { it.isEmpty() || it == "null" }.orEmpty()

// Данные берём из единого ЗАЛа.
internal fun fetchClubAwards(clubId: String, title: String, limit: Int = 8): Result<List<AndroidClubAward>> =
    fetchClubHall(clubId, title, limit).map { it.awards }
