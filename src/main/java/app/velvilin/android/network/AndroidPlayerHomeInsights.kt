/*
 * Turns the insights and tournament-highlights objects of a player progress response into client
 * model types, and adds the nullable-double reader that sits beside nullableInt and
 * nullableString. parsePlayerHomeInsights reuses parseProgressGame for both recent games and
 * evening games. latest and best highlights share one private tournament parser. Required keys are
 * read with get*, so one missing key throws JSONException and aborts the whole parse, while
 * optional objects become null.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerProgressEvening
import app.velvilin.client.playerProgress.PlayerProgressInsights
import app.velvilin.client.playerProgress.PlayerProgressRatingPoint
import app.velvilin.client.playerProgress.PlayerProgressRatingTrend
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import app.velvilin.client.playerProgress.PlayerTournamentHighlights

import org.json.JSONArray
import org.json.JSONObject

/**
 * The recentGames array is required even when empty. evening and trend are null when their key is
 * absent or JSON null, and rank and rating fields use the nullable readers so a JSON null stays
 * null instead of turning into 0.
 */
fun parsePlayerHomeInsights(row: JSONObject): PlayerProgressInsights = PlayerProgressInsights(
    ratingSystem = row.getString("ratingSystem"),
    recentGames = (0 until row.getJSONArray("recentGames").length()).map { position ->
        parseProgressGame(row.getJSONArray("recentGames").getJSONObject(position))
    },
    evening = row.optJSONObject("evening")?.let { evening ->
        PlayerProgressEvening(
            id = evening.getString("id"),
            title = evening.getString("title"),
            playedAt = evening.getString("playedAt"),
            games = (0 until evening.getJSONArray("games").length()).map { position ->
                parseProgressGame(evening.getJSONArray("games").getJSONObject(position))
            },
        )
    },
    previousRank = row.nullableInt("previousRank"),
    previousRating = row.nullableDouble("previousRating"),
    rank = row.nullableInt("rank"),
    ratingDelta = row.nullableDouble("ratingDelta"),
    trend = row.optJSONObject("trend")?.let { trend ->
        PlayerProgressRatingTrend(
            baselineRating = trend.getDouble("baselineRating"),
            calculation = trend.getString("calculation"),
            points = (0 until trend.getJSONArray("points").length()).map { position ->
                val point = trend.getJSONArray("points").getJSONObject(position)
                // Every trend point needs gameId, playedAt and ratingPoints, so one incomplete
                // point fails the whole insights parse.
                PlayerProgressRatingPoint(
                    gameId = point.getString("gameId"),
                    playedAt = point.getString("playedAt"),
                    ratingPoints = point.getDouble("ratingPoints"),
                )
            },
        )
    },
)

/**
 * Either highlight is null on its own when its key is missing or JSON null.
 */
fun parsePlayerTournamentHighlights(row: JSONObject): PlayerTournamentHighlights = PlayerTournamentHighlights(
    latest = row.optJSONObject("latest")?.let(::parsePlayerStatisticsTournament),
    best = row.optJSONObject("best")?.let(::parsePlayerStatisticsTournament),
)

/**
 * date keeps null apart from text, but clubId and tournamentId use optString, so missing values
 * arrive as empty strings. A missing nominations array becomes an empty list.
 */
private fun parsePlayerStatisticsTournament(row: JSONObject): PlayerStatisticsTournament = PlayerStatisticsTournament(
    id = row.getString("id"),
    title = row.getString("title"),
    clubName = row.getString("clubName"),
    date = row.nullableString("date"),
    rank = row.getInt("rank"),
    participantCount = row.getInt("participantCount"),
    isWinner = row.getBoolean("isWinner"),
    nominations = row.optJSONArray("nominations")?.strings().orEmpty(),
    clubId = row.optString("clubId"),
    tournamentId = row.optString("tournamentId"),
)

private fun JSONArray.strings(): List<String> =
    (0 until length()).map(this::getString)

/**
 * A present value that is not numeric comes back as NaN from optDouble, not null.
 */
fun JSONObject.nullableDouble(name: String): Double? = if (has(name) && !isNull(name)) optDouble(name) else null
