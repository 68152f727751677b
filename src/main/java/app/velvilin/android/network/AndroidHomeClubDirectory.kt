/*
 * Turns the home club directory response into picker options and prepares them for display.
 * fetchHomeClubDirectory loads and parses the list in one step, and visibleHomeClubs then narrows
 * and reorders the parsed list for a search box.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the public club directory (`GET /v1/clubs/home-directory`) into
 * picker rows in the order received. Missing or "null" city and logo
 * fields fall back to empty strings; a blank `logoBackground` defaults
 * to "dark".
 */
fun parseHomeClubDirectory(body: String): List<AndroidHomeClubOption> {
    // A body with no clubs array gives an empty list. Malformed JSON throws, and the fetch wrapper
    // captures that failure in its Result.
    val clubs = JSONObject(body).optJSONArray("clubs") ?: JSONArray()
    // getJSONObject throws if any element is not an object, so one bad entry fails the whole
    // parse.
    return List(clubs.length()) { index ->
        val club = clubs.getJSONObject(index)
        AndroidHomeClubOption(
            id = club.optString("id"),
            name = club.optString("name"),
            city = club.optString("city").takeIf { it != "null" }.orEmpty(),
            logoUrl = club.optString("logoUrl").takeIf { it != "null" }.orEmpty(),
            logoBackground = club.optString("logoBackground").ifBlank { "dark" },
            connected = club.optBoolean("isConnected"),
        )
    }
}

/** Loads the public directory, wrapping any failure in the [Result]. */
fun fetchHomeClubDirectory(): Result<List<AndroidHomeClubOption>> = runCatching {
    parseHomeClubDirectory(
        body = VelviLinHttp().get(path = "/v1/clubs/home-directory"),
    )
}

/**
 * Directory filter: case-insensitive name-or-city search, then connected
 * clubs first; the order within each group is kept.
 */
fun visibleHomeClubs(
    options: List<AndroidHomeClubOption>,
    query: String,
): List<AndroidHomeClubOption> {
    // Because the query is trimmed, a query of only spaces, such as "  ", keeps every option.
    val needle = query.trim()
    val matching = options.filter { option ->
        needle.isEmpty() ||
            option.name.contains(needle, ignoreCase = true) ||
            option.city.contains(needle, ignoreCase = true)
    }
    // Two filters over the same list keep the input order within each group. For example, [A
    // offline, B connected, C offline] becomes [B, A, C].
    return matching.filter(AndroidHomeClubOption::connected) +
        matching.filterNot(AndroidHomeClubOption::connected)
}
