/*
 * Fetches a club's public player rating and tournament list and parses the JSON replies into typed
 * results. Each fetch URL-encodes the club id, caps results at 100 and hands the body to its
 * parser. The parsers fill missing fields with defaults and index-based ids.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

fun fetchClubSportsRating(
    clubId: String,
    season: Int? = null,
    http: VelviLinHttp = VelviLinHttp(),
): Result<AndroidClubSportsRating> {
    // Errors from the request or from JSON parsing come back as Result.failure and are not thrown.
    return runCatching {
        // For example, clubId "a b" with season 2024 gives "clubId=a+b&limit=100&season=2024", and
        // a null season drops that pair.
        val params = buildList {
            add("clubId=${URLEncoder.encode(clubId, "UTF-8")}")
            add("limit=100")
            season?.let { add("season=$it") }
        }.joinToString("&")
        parseClubSportsRating(http.get("/v1/public-stats/players?$params"))
    }
}

fun fetchClubSportsTournaments(
    clubId: String,
    http: VelviLinHttp = VelviLinHttp(),
): Result<AndroidClubSportsTournaments> {
    return runCatching {
        parseClubSportsTournaments(
            http.get("/v1/public-tournaments?clubId=${URLEncoder.encode(clubId, "UTF-8")}&limit=100"),
        )
    }
}

/**
 * Missing fields take org.json defaults: 0 for ints, NaN for doubles, false for booleans and empty
 * strings. Rank and ratingDelta stay null. A row at index 3 without playerId gets the id
 * sports-player-3.
 */
fun parseClubSportsRating(body: String): AndroidClubSportsRating {
    val root = JSONObject(body)
    // A missing methodology object gives the default of 10 qualification games.
    val methodology = root.optJSONObject("methodology")
    return AndroidClubSportsRating(
        players = root.optJSONArray("players").objects().mapIndexed { index, row ->
            AndroidClubSportsPlayer(
                id = row.optString("playerId").ifBlank { "sports-player-$index" },
                name = row.optString("title").ifBlank { "Игрок" },
                avatarUrl = row.optString("avatarUrl"),
                gamesPlayed = row.optInt("gamesPlayed"),
                wins = row.optInt("wins"),
                totalPoints = row.optDouble("totalPoints"),
                bonusPoints = row.optDouble("bonusPoints"),
                penaltyPoints = row.optDouble("penaltyPoints"),
                averagePoints = row.optDouble("averagePoints"),
                winRatePercent = row.optDouble("winRatePercent"),
                ratingPoints = row.optDouble("ratingPoints"),
                bestMoveMarks = row.optInt("bestMoveMarks"),
                qualified = row.optBoolean("isQualified"),
                gamesUntilQualified = row.optInt("gamesUntilQualified"),
                rank = row.intOrNull("rank"),
                ratingDelta = row.doubleOrNull("ratingDelta"),
            )
        },
        qualificationGames = (methodology ?: JSONObject()).optInt("qualificationGames", 10),
    )
}

/**
 * Reads fields the same lenient way. A blank key becomes sports-tournament-<index>, and total is 0
 * when absent.
 */
fun parseClubSportsTournaments(body: String): AndroidClubSportsTournaments {
    val root = JSONObject(body)
    return AndroidClubSportsTournaments(
        total = root.optInt("total"),
        items = root.optJSONArray("items").objects().mapIndexed { index, row ->
            AndroidClubSportsTournament(
                key = row.optString("key").ifBlank { "sports-tournament-$index" },
                source = row.optString("source"),
                sourceLabel = row.optString("sourceLabel"),
                externalTournamentId = row.nullableString("externalTournamentId")?.ifBlank { null },
                title = row.optString("title"),
                status = row.optString("status"),
                sourceGameCount = row.intOrNull("sourceGameCount"),
                exactGameCount = row.optInt("exactGameCount"),
                participantCount = row.optInt("participantCount"),
                awardCount = row.optInt("awardCount"),
            )
        },
    )
}

/**
 * A null array gives an empty list and non-object entries are dropped, so callers' indexes count
 * only the kept objects.
 */
private fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/**
 * Gives null for an absent or JSON-null key, unlike optInt's 0. A non-numeric value still gives 0.
 */
private fun JSONObject.intOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}

/**
 * Same rule for doubles, except that a present non-numeric value gives NaN.
 */
private fun JSONObject.doubleOrNull(key: String): Double? {
    return if (has(key) && !isNull(key)) optDouble(key) else null
}
