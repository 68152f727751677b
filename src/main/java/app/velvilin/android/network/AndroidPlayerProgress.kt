/*
 * Parses the player progress response body into a PlayerProgressSnapshot and defines JSON readers
 * that the other parsers in this package share. The parse walks the root object, the required
 * scope object, optional metrics, history, insights and tournament highlights, and the recentGames
 * array through parseProgressGame. The nullable helpers return null for both a missing key and
 * JSON null. Fields read with optString, optInt or optBoolean fall back to an empty string, 0 or
 * false instead.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerProgressHistory
import app.velvilin.client.playerProgress.PlayerProgressInsights
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerProgressPolicy
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.playerProgress.PlayerTournamentHighlights

import org.json.JSONObject

fun parsePlayerProgress(body: String): PlayerProgressSnapshot {
    val root = JSONObject(body)
    // playerId, status, scope with its label, and recentGames are required, and a body lacking any
    // of them throws JSONException. scope is looked up again for each field that reads it.
    return PlayerProgressSnapshot(
        playerId = root.getString("playerId"),
        status = root.getString("status"),
        metrics = root.optJSONObject("metrics")?.let {
            PlayerProgressMetrics(
                gamesPlayed = it.getInt("gamesPlayed"),
                wins = it.getInt("wins"),
                ratingPoints = it.getDouble("ratingPoints"),
                winRatePercent = it.getDouble("winRatePercent"),
            )
        },
        scopeLabel = root.getJSONObject("scope").getString("label"),
        provisional = root.getJSONObject("scope").optBoolean("provisional"),
        qualificationGames = root.optInt("qualificationGames"),
        gamesUntilQualified = root.nullableInt("gamesUntilQualified"),
        recentGames = (0 until root.getJSONArray("recentGames").length()).map { position ->
            parseProgressGame(root.getJSONArray("recentGames").getJSONObject(position))
        },
        history = root.optJSONObject("history")?.let { history ->
            PlayerProgressHistory(
                appearances = history.getInt("appearances"),
                tournamentWins = history.getInt("tournamentWins"),
                top3 = history.getInt("top3"),
                clubNames = history.optJSONArray("clubNames")?.let { clubs ->
                    (0 until clubs.length()).map(clubs::getString)
                }.orEmpty(),
            )
        },
        asOf = root.optString("asOf"),
        nickname = root.optString("nickname"),
        warnings = root.optJSONArray("warnings")?.let { warnings ->
            (0 until warnings.length()).map(warnings::getString)
        }.orEmpty(),
        scopeSource = root.getJSONObject("scope").optString("source"),
        scopeRatingSystem = root.getJSONObject("scope").optString("ratingSystem"),
        scopeClubId = root.getJSONObject("scope").nullableString("clubId"),
        scopeClubName = root.getJSONObject("scope").nullableString("clubName"),
        scopeStartsOn = root.getJSONObject("scope").nullableString("startsOn"),
        scopeEndsOn = root.getJSONObject("scope").nullableString("endsOn"),
        insights = root.optJSONObject("insights")?.let(::parsePlayerHomeInsights),
        tournamentHighlights = root.optJSONObject("tournamentHighlights")?.let(::parsePlayerTournamentHighlights),
    )
}

/**
 * Yields a fixed user-facing notice only when PlayerProgressPolicy reports that the snapshot's
 * warnings require a season review, and null otherwise.
 */
val PlayerProgressSnapshot.seasonReviewNotice: String?
    get() = if (PlayerProgressPolicy.requiresSeasonReview(warnings)) {
        "Клубный сезон требует проверки. Ниже подтверждённые игры и история турниров."
    } else {
        null
    }

/**
 * id, label, playedAt and isWinner must be present. A missing role becomes an empty string and a
 * missing scorePoints becomes 0.0.
 */
fun parseProgressGame(game: JSONObject): PlayerProgressGame = PlayerProgressGame(
    id = game.getString("id"),
    label = game.getString("label"),
    playedAt = game.getString("playedAt"),
    isWinner = game.getBoolean("isWinner"),
    role = game.optString("role"),
    scorePoints = game.optDouble("scorePoints", 0.0),
)

// A literal "null" string is treated the same as a missing value.
fun JSONObject.nullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it != "null" } else null

/**
 * A present value that is not numeric reads as 0 through optInt, not as null.
 */
fun JSONObject.nullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null
