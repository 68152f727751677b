/*
 * Holds club statistics: required player and game counts and names, plus optional detail rows,
 * season choices and archive coverage.
 *
 * Turns a club statistics JSON response into AndroidClubStats and fetches that response from the
 * club statistics endpoint. The two fetch functions build the request path with URL-encoded
 * values, call VelviLinHttp and pass the body to parseClubStats. The parser builds players,
 * consigliere players, games with their seated players, and optional summary, methodology, club,
 * season and archive-coverage blocks. Small private readers turn loose JSON values into trimmed
 * strings or nulls, so a missing or mistyped field becomes a blank or null and does not throw. The
 * only exception path is a body that is not a JSON object.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields after players default to empty lists or null, so callers may omit them.
 */
data class AndroidClubStats(
    val uniquePlayers: Int,
    val gamesPlayed: Int,
    val players: List<String>,
    val games: List<String> = emptyList(),
    val summary: AndroidClubStatsSummary? = null,
    val playerRows: List<AndroidClubStatsPlayer> = emptyList(),
    val gameRows: List<AndroidClubStatsGame> = emptyList(),
    val methodology: AndroidClubStatsMethodology? = null,
    val club: AndroidClubStatsClub? = null,
    val season: Int? = null,
    val availableSeasons: List<Int> = emptyList(),
    val archiveCoverage: AndroidClubStatsArchiveCoverage? = null,
    val consiglierePlayers: List<AndroidClubStatsPlayer> = emptyList(),
)

/**
 * Throws if the body is not a JSON object. Missing arrays become empty lists. Missing optional
 * objects become null.
 */
fun parseClubStats(body: String): AndroidClubStats {
    val json = JSONObject(body)
    // An empty object stands in when summary is absent, so the optInt reads in the return give 0
    // rather than throwing.
    val summary = json.optJSONObject("summary") ?: JSONObject()
    // Ids fall back in order: id, then playerId, then a positional id. For example, an entry with
    // only playerId "p7" gets id "p7". A third entry with neither gets "club-player-2". The index
    // counts only entries that survived clubObjects, not positions in the raw array.
    val players = clubObjects(json.optJSONArray("players") ?: JSONArray())
        .mapIndexed { index, item ->
            AndroidClubStatsPlayer(
                id = item.clubClean("id").ifBlank { item.clubClean("playerId").ifBlank { "club-player-$index" } },
                playerId = item.clubClean("playerId").takeIf(String::isNotBlank),
                name = item.clubClean("name"),
                avatarUrl = item.clubClean("avatarUrl").takeIf(String::isNotBlank),
                gamesPlayed = item.clubIntOrNull("gamesPlayed"),
                wins = item.clubIntOrNull("wins"),
                totalPoints = item.clubDoubleOrNull("totalPoints"),
                averagePoints = item.clubDoubleOrNull("averagePoints"),
                winRatePercent = item.clubDoubleOrNull("winRatePercent"),
                ratingPoints = item.clubDoubleOrNull("ratingPoints"),
                bestMoveMarks = item.clubIntOrNull("bestMoveMarks"),
                lastPlayedAt = item.clubClean("lastPlayedAt").takeIf(String::isNotBlank),
                isQualified = item.clubBooleanOrNull("isQualified"),
                gamesUntilQualified = item.clubIntOrNull("gamesUntilQualified"),
                rank = item.clubIntOrNull("rank"),
            )
        }
    // Built the same way as players. If the key is missing, clubObjects receives null and returns
    // an empty list.
    val consiglierePlayers = clubObjects(json.optJSONArray("consiglierePlayers"))
        .mapIndexed { index, item ->
            AndroidClubStatsPlayer(
                id = item.clubClean("id").ifBlank { item.clubClean("playerId").ifBlank { "club-player-$index" } },
                playerId = item.clubClean("playerId").takeIf(String::isNotBlank),
                name = item.clubClean("name"),
                avatarUrl = item.clubClean("avatarUrl").takeIf(String::isNotBlank),
                gamesPlayed = item.clubIntOrNull("gamesPlayed"),
                wins = item.clubIntOrNull("wins"),
                totalPoints = item.clubDoubleOrNull("totalPoints"),
                averagePoints = item.clubDoubleOrNull("averagePoints"),
                winRatePercent = item.clubDoubleOrNull("winRatePercent"),
                ratingPoints = item.clubDoubleOrNull("ratingPoints"),
                bestMoveMarks = item.clubIntOrNull("bestMoveMarks"),
                lastPlayedAt = item.clubClean("lastPlayedAt").takeIf(String::isNotBlank),
                isQualified = item.clubBooleanOrNull("isQualified"),
                gamesUntilQualified = item.clubIntOrNull("gamesUntilQualified"),
                rank = item.clubIntOrNull("rank"),
            )
        }
    // Games without an id get "club-game-<index>". Each game's players get "game-player-<index>",
    // counted within that game, so these fallback ids repeat across games.
    val games = clubObjects(json.optJSONArray("games") ?: JSONArray())
        .mapIndexed { index, game ->
            AndroidClubStatsGame(
                id = game.clubClean("id").ifBlank { "club-game-$index" },
                title = game.clubClean("title"),
                gameNumber = game.clubIntOrNull("gameNumber"),
                gameLabel = game.clubClean("gameLabel").takeIf(String::isNotBlank),
                playedAt = game.clubClean("playedAt").takeIf(String::isNotBlank),
                winningTeam = game.clubClean("winningTeam").takeIf(String::isNotBlank),
                judgeName = game.clubClean("judgeName").takeIf(String::isNotBlank),
                eventId = game.clubClean("eventId").takeIf(String::isNotBlank),
                eventTitle = game.clubClean("eventTitle").takeIf(String::isNotBlank),
                eventScheduledAt = game.clubClean("eventScheduledAt").takeIf(String::isNotBlank),
                players = clubObjects(game.optJSONArray("players"))
                    .mapIndexed { playerIndex, player ->
                        AndroidClubStatsGamePlayer(
                            id = player.clubClean("id").ifBlank {
                                // The chain matches club players, so playerId doubles as the id
                                // when id is blank.
                                player.clubClean("playerId").ifBlank { "game-player-$playerIndex" }
                            },
                            playerId = player.clubClean("playerId").takeIf(String::isNotBlank),
                            seatNumber = player.clubIntOrNull("seatNumber"),
                            name = player.clubClean("name"),
                            role = player.clubClean("role").takeIf(String::isNotBlank),
                            team = player.clubClean("team").takeIf(String::isNotBlank),
                            isWinner = player.clubBooleanOrNull("isWinner"),
                            scorePoints = player.clubDoubleOrNull("scorePoints"),
                            bonusPoints = player.clubDoubleOrNull("bonusPoints"),
                            penaltyPoints = player.clubDoubleOrNull("penaltyPoints"),
                            foulCount = player.clubIntOrNull("foulCount"),
                            technicalFoulCount = player.clubIntOrNull("technicalFoulCount"),
                            hasBestMove = player.clubBooleanOrNull("hasBestMove"),
                            avatarUrl = player.clubClean("avatarUrl").takeIf(String::isNotBlank),
                        )
                    },
                source = game.clubClean("source").takeIf(String::isNotBlank),
                hasEventProtocol = game.clubBooleanOrNull("hasEventProtocol"),
            )
        }
    // The top-level uniquePlayers and gamesPlayed come from optInt, so they are 0 when absent. The
    // same values in the summary object stay null.
    return AndroidClubStats(
        uniquePlayers = summary.optInt("uniquePlayers"),
        gamesPlayed = summary.optInt("gamesPlayed"),
        players = players.mapNotNull { it.name.takeIf(String::isNotBlank) },
        games = games.mapNotNull { it.title.takeIf(String::isNotBlank) },
        summary = if (json.has("summary") && !json.isNull("summary")) {
            // Reached only when the response has a non-null summary object.
            summary.toClubSummary()
        } else {
            // A missing key and an explicit JSON null both leave summary null, even though the val
            // above holds an empty object.
            null
        },
        playerRows = players,
        gameRows = games,
        methodology = json.optJSONObject("methodology")?.let { item ->
            AndroidClubStatsMethodology(
                id = item.clubClean("id").takeIf(String::isNotBlank),
                qualificationGames = item.clubIntOrNull("qualificationGames"),
                includedGames = item.clubClean("includedGames").takeIf(String::isNotBlank),
                playerRatingFormula = item.clubClean("playerRatingFormula").takeIf(String::isNotBlank),
                clubMetric = item.clubClean("clubMetric").takeIf(String::isNotBlank),
                externalRatingsCombined = item.clubBooleanOrNull("externalRatingsCombined"),
            )
        },
        club = json.optJSONObject("club")?.let { item ->
            AndroidClubStatsClub(
                id = item.clubClean("id"),
                name = item.clubClean("name"),
                city = item.clubClean("city").takeIf(String::isNotBlank),
                logoUrl = item.clubClean("logoUrl").takeIf(String::isNotBlank),
                logoBackground = item.clubClean("logoBackground").takeIf(String::isNotBlank),
            )
        },
        season = json.clubIntOrNull("season"),
        availableSeasons = json.optJSONArray("availableSeasons").clubInts(),
        archiveCoverage = json.optJSONObject("archiveCoverage")?.let { item ->
            AndroidClubStatsArchiveCoverage(
                sourceKey = item.clubClean("sourceKey").takeIf(String::isNotBlank),
                sourceCutoff = item.clubClean("sourceCutoff").takeIf(String::isNotBlank),
                historicalGames = item.clubIntOrNull("historicalGames"),
                nativeGames = item.clubIntOrNull("nativeGames"),
                reviewGames = item.clubIntOrNull("reviewGames"),
                separateFormatGames = item.clubIntOrNull("separateFormatGames"),
                consigliereEntries = item.clubIntOrNull("consigliereEntries"),
                unresolvedIdentities = item.clubIntOrNull("unresolvedIdentities"),
                historyUrl = item.clubClean("historyUrl").takeIf(String::isNotBlank),
            )
        },
        consiglierePlayers = consiglierePlayers,
    )
}

/**
 * runCatching turns both request failures and parse exceptions into Result.failure. The request
 * always asks for at most eight entries through the limit parameter.
 */
fun fetchClubStats(clubId: String, title: String): Result<AndroidClubStats> = runCatching {
    // URLEncoder uses form encoding, so a space in the id or title becomes "+" and a slash becomes
    // "%2F". This keeps the id inside one path segment.
    val encodedClubId = URLEncoder.encode(clubId, "UTF-8")
    val encodedTitle = URLEncoder.encode(title, "UTF-8")
    VelviLinHttp()
        .get("/v1/clubs/$encodedClubId/statistics?title=$encodedTitle&limit=8")
        .let(::parseClubStats)
}

/**
 * Unlike fetchClubStats, this throws instead of returning a Result. It asks for limit=30 and
 * passes the cancellation handle through to getNetworkOnly.
 */
fun fetchClubStatistics(
    clubId: String,
    title: String,
    season: Int?,
    cancellation: AndroidHttpCancellation,
    history: String? = null,
): AndroidClubStats {
    val encodedClubId = URLEncoder.encode(clubId, "UTF-8")
    val encodedTitle = URLEncoder.encode(title, "UTF-8")
    // A null season adds nothing. Season 3 adds "&season=3".
    val seasonQuery = season?.let { "&season=$it" }.orEmpty()
    // History is encoded like the other values and is left out entirely when null.
    val historyQuery = history
        ?.let { "&history=${URLEncoder.encode(it, "UTF-8")}" }
        .orEmpty()
    return VelviLinHttp()
        .getNetworkOnly(
            "/v1/clubs/$encodedClubId/statistics?title=$encodedTitle&limit=30$seasonQuery$historyQuery",
            cancellation,
        )
        .let(::parseClubStats)
}

/**
 * Every field keeps null for missing or non-numeric values, unlike the 0 defaults read from the
 * same object in parseClubStats.
 */
private fun JSONObject.toClubSummary(): AndroidClubStatsSummary =
    AndroidClubStatsSummary(
        gamesPlayed = clubIntOrNull("gamesPlayed"),
        gameEvenings = clubIntOrNull("gameEvenings"),
        uniquePlayers = clubIntOrNull("uniquePlayers"),
        civiliansWins = clubIntOrNull("civiliansWins"),
        mafiaWins = clubIntOrNull("mafiaWins"),
        civiliansWinRatePercent = clubDoubleOrNull("civiliansWinRatePercent"),
        mafiaWinRatePercent = clubDoubleOrNull("mafiaWinRatePercent"),
        totalPoints = clubDoubleOrNull("totalPoints"),
        averagePoints = clubDoubleOrNull("averagePoints"),
        lastPlayedAt = clubClean("lastPlayedAt").takeIf(String::isNotBlank),
    )

// Missing, JSON null and the literal text "null" all become an empty string.
private fun JSONObject.clubClean(name: String): String =
    if (isNull(name)) {
        ""
    } else {
        // optString turns non-string values into their text, so the number 42 becomes "42".
        // Trimming happens before the comparison, so " null " is also treated as empty.
        optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
    }

/**
 * Only true JSON numbers count, so the string "3" gives null.
 */
private fun JSONObject.clubIntOrNull(name: String): Int? {
    // Any Number subtype is accepted and widened to Double before the checks.
    val number = opt(name) as? Number ?: return null
    val value = number.toDouble()
    // The value must be finite, within Int range and whole. So 3.0 gives 3, while 3.5, 1e10 and
    // NaN give null rather than being truncated or wrapped.
    return value.takeIf {
        it.isFinite() && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE && it % 1.0 == 0.0
    }?.toInt()
}

/**
 * Strings such as "2.5" give null because they are not Numbers.
 */
private fun JSONObject.clubDoubleOrNull(name: String): Double? {
    val number = opt(name) as? Number ?: return null
    // NaN and infinities are turned into null.
    return number.toDouble().takeIf(Double::isFinite)
}

/**
 * The instance check rejects strings like "true", which optBoolean alone would coerce. Only real
 * JSON booleans produce a value.
 */
private fun JSONObject.clubBooleanOrNull(name: String): Boolean? =
    if (has(name) && !isNull(name) && opt(name) is Boolean) optBoolean(name) else null

/**
 * Entries that are not JSON objects are skipped silently, which shifts the index of later entries
 * in the mapIndexed callers.
 */
private fun clubObjects(array: JSONArray?): List<JSONObject> {
    if (array == null) return emptyList()
    // optJSONObject returns null for non-object entries, and mapNotNull drops them.
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

/**
 * A null array, for example when availableSeasons is missing, gives an empty list.
 */
private fun JSONArray?.clubInts(): List<Int> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val number = opt(index) as? Number ?: return@mapNotNull null
        number.toDouble()
            .takeIf {
                // Uses the same whole-number and Int-range rule as clubIntOrNull. So [2, 2.5, "3"]
                // yields [2].
                it.isFinite() && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE && it % 1.0 == 0.0
            }
            ?.toInt()
    }
}
