/*
 * Fetches a club's statistics for a title over HTTP and parses the JSON reply into an
 * AndroidClubStats.
 */
package app.velvilin.android.network

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

fun parseClubStats(body: String): AndroidClubStats {
    val root = JSONObject(body)
    // Missing summary, players or games fall back to empty JSON, so counts become 0 and lists
    // empty.
    val summary = root.optJSONObject("summary") ?: JSONObject()
    val players = root.optJSONArray("players") ?: JSONArray()
    val topPlayers = buildList {
        for (index in 0 until players.length()) {
            // Non-object entries and names blank after trimming are skipped: [{"name":" Ann "},{}]
            // gives [Ann].
            players.optJSONObject(index)?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
    val games = root.optJSONArray("games") ?: JSONArray()
    val recentGames = buildList {
        for (index in 0 until games.length()) {
            games.optJSONObject(index)?.optString("title")?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
    return AndroidClubStats(
        uniquePlayers = summary.optInt("uniquePlayers"),
        gamesPlayed = summary.optInt("gamesPlayed"),
        topPlayers = topPlayers,
        recentGames = recentGames,
    )
}

/**
 * runCatching returns request and JSON parse failures as a failed Result instead of throwing.
 */
fun fetchClubStats(clubId: String, title: String): Result<AndroidClubStats> = runCatching {
    val safeClub = URLEncoder.encode(clubId, "UTF-8")
    val safeTitle = URLEncoder.encode(title, "UTF-8")
    parseClubStats(VelviLinHttp().get("/v1/clubs/$safeClub/statistics?title=$safeTitle&limit=8"))
}
