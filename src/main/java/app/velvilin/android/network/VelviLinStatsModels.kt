/*
 * Turns a stats JSON body into player and club leaderboard rows and offers lookups over the
 * result. parseStatsLeaderboards reads the "leaderboards" object and passes each array to
 * parseStatsRows. parseStatsRows maps every element to a row, fills absent fields with org.json
 * defaults, and derives fallbacks for id, clubId, ratingPoints and rank. The extension helpers
 * read the parsed lists afterwards.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Club rows from the "velvilin" source, or all club rows when there are none.
 */
val AndroidStatsLeaderboards.velvilinClubs: List<AndroidStatsRow>
    get() {
        // Source matching is exact and case-sensitive.
        val real = clubs.filter { it.source == "velvilin" }
        // If no row is tagged "velvilin", every club row is returned rather than an empty list.
        return real.ifEmpty { clubs }
    }


/**
 * Finds a leaderboard player row by title, case-insensitive.
 */
fun AndroidStatsLeaderboards.playerNamed(name: String): AndroidStatsRow? =
    players.firstOrNull { it.title.equals(name, ignoreCase = true) }

internal fun parseStatsLeaderboards(body: String): AndroidStatsLeaderboards {
    // A malformed body throws JSONException to the caller.
    val root = JSONObject(body)
    // A missing or non-object "leaderboards" becomes an empty object, so both lists come back
    // empty instead of failing.
    val leaderboards = root.optJSONObject("leaderboards") ?: JSONObject()
    return AndroidStatsLeaderboards(
        players = parseStatsRows(leaderboards.optJSONArray("players")),
        clubs = parseStatsRows(leaderboards.optJSONArray("clubs"))
    )
}

@Throws(JSONException::class)
internal fun parseStatsRows(rows: JSONArray?): List<AndroidStatsRow> {
    // A missing array key gives null here, which yields an empty list.
    if (rows == null) return emptyList()
    // getJSONObject throws if any element is not an object, so one bad element fails the whole
    // parse.
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // The value is read once because it is both stored and parsed for the rating fallback, for
        // example "1540 pts" gives 1540.
        val value = row.optString("value")
        // A blank id becomes "row-3" at index 3. A blank clubId takes the text after the id's last
        // colon, so "club:42" gives "42". Rank stays only for a positive whole number within Int
        // range, so 3 gives 3 while 2.5 or 0 give null. Any logoBackground other than light or
        // dark becomes dark.
        AndroidStatsRow(
            id = row.optString("id").ifBlank { "row-$index" },
            title = row.optString("title"),
            subtitle = row.optString("subtitle"),
            value = value,
            source = row.optString("source"),
            gamesPlayed = row.optInt("gamesPlayed"),
            wins = row.optInt("wins"),
            winRatePercent = row.optDouble("winRatePercent"),
            // Falls back to the leading number of "value" when ratingPoints is zero.
            ratingPoints = row.optDouble("ratingPoints", 0.0)
                .takeIf { it != 0.0 }
                ?.toInt()
                ?: value.substringBefore(' ').toDoubleOrNull()?.toInt()
                ?: 0,
            bestMoveMarks = row.optInt("bestMoveMarks"),
            totalPoints = row.optDouble("totalPoints"),
            averagePoints = row.optDouble("averagePoints"),
            avatarUrl = row.optString("avatarUrl"),
            logoUrl = row.optString("logoUrl"),
            logoBackground = row.optString("logoBackground").takeIf { it == "light" || it == "dark" } ?: "dark",
            clubId = row.optString("clubId").ifBlank { row.optString("id").substringAfterLast(':') },
            rank = (row.opt("rank") as? Number)?.toDouble()
                ?.takeIf { it > 0.0 && it <= Int.MAX_VALUE && it % 1.0 == 0.0 }
                ?.toInt(),
            ratingSystem = row.opt("ratingSystem") as? String ?: ""
        )
    }
}
