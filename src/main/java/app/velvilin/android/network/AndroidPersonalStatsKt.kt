/*
 * Parses a stats JSON body into AndroidPersonalStats, treating a missing summary or history as
 * empty. fetchPersonalStats requests the stats with the given token and parses the body, and any
 * exception from either step becomes a failed Result.
 */
@file:JvmName("AndroidPersonalStatsKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

fun parsePersonalStats(body: String): AndroidPersonalStats {
    val root = JSONObject(body)
    // Missing fields fall back to 0 or false.
    val summary = root.optJSONObject("summary") ?: JSONObject()
    val history = root.optJSONArray("history") ?: JSONArray()
    val games = (0 until history.length()).map { index ->
        val item = history.getJSONObject(index)
        AndroidPersonalGame(
            id = item.optString("id").ifBlank { "game-$index" },
            title = item.optString("title"),
            clubName = item.optString("clubName").takeIf { it.isNotBlank() && it != "null" }.orEmpty(),
            isWinner = item.optBoolean("isWinner"),
            ratingDelta = item.optDouble("ratingDelta"),
            ratingAfter = item.optDouble("ratingAfter"),
        )
    }
    return AndroidPersonalStats(
        gamesPlayed = summary.optInt("gamesPlayed"),
        isQualified = summary.optBoolean("isQualified"),
        gamesUntilQualified = summary.optInt("gamesUntilQualified"),
        rank = if (summary.has("rank") && !summary.isNull("rank")) summary.optInt("rank") else null,
        history = games,
    )
}

fun fetchPersonalStats(token: String): Result<AndroidPersonalStats> = runCatching {
    val body = VelviLinHttp(tokenProvider = { token }).get("/v1/me/stats?limit=30")
    parsePersonalStats(body)
}
