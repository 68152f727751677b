/*
 * Builds AndroidTableStrength values from org.json objects and formats them as Russian display
 * text; parseHighlightedStrength applies parseTableStrength to each game and to the row, and
 * insightLine falls back to detail when there is no median rating.
 */
@file:JvmName("AndroidTableStrengthKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

fun parseTableStrength(json: JSONObject?): AndroidTableStrength? {
    json ?: return null
    val title = json.optString("title").trim()
    // A blank or missing title rejects the whole object, so null means there is no usable
    // strength.
    return title.takeIf { it.isNotEmpty() }?.let {
        AndroidTableStrength(
            title = it,
            knownPlayers = json.optInt("knownPlayers"),
            totalPlayers = json.optInt("totalPlayers"),
            medianElo = json.optDouble("medianElo"),
            tier = json.optString("tier")
        )
    }
}

fun AndroidTableStrength.detail(): String {
    if (knownPlayers <= 0) return title
    return "$title · ELO у $knownPlayers из $totalPlayers"
}

fun AndroidTableStrength.insightLine(): String {
    return if (medianElo > 0 && knownPlayers > 0) {
        "Медиана рейтинга ELO ${medianElo.toInt()} · рейтинг найден у $knownPlayers из $totalPlayers."
    } else {
        detail()
    }
}

// Prefers a live or paused game, then the last game with a strength, then the row's own strength.
fun parseHighlightedStrength(row: JSONObject): AndroidTableStrength? {
    // Without a liveGames array the list stays empty, so the row's own tableStrength decides.
    val games = row.optJSONArray("liveGames") ?: JSONArray()
    val strengths = (0 until games.length())
        .mapNotNull { index ->
            games.optJSONObject(index)?.let { game ->
                parseTableStrength(game.optJSONObject("tableStrength"))
                    ?.let { game.optString("liveStatus") to it }
            }
        }
    return strengths.firstOrNull { it.first == "live" || it.first == "paused" }?.second
        ?: strengths.lastOrNull()?.second
        ?: parseTableStrength(row.optJSONObject("tableStrength"))
}
