/*
 * Turns a player-statistics JSON body into a PlayerStatisticsSnapshot in one pass. The "protocols"
 * object supplies the total, paging offsets, label, game list and per-role tallies. "progress" is
 * serialised back to text and handed to parsePlayerProgress, and each "tournaments" element
 * becomes one entry. Required keys are read with get* calls, which throw JSONException when a key
 * is absent, so one missing field fails the whole parse. Optional keys fall back through opt*
 * calls or the nullable helpers.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerStatisticsRole
import app.velvilin.client.playerProgress.PlayerStatisticsSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import org.json.JSONObject

fun parsePlayerStatistics(body: String): PlayerStatisticsSnapshot {
    val root = JSONObject(body)
    val protocols = root.getJSONObject("protocols")
    val games = protocols.getJSONArray("games")
    val roles = protocols.getJSONArray("roles")
    val tournaments = root.getJSONArray("tournaments")
    return PlayerStatisticsSnapshot(
        progress = parsePlayerProgress(root.getJSONObject("progress").toString()),
        total = protocols.getInt("total"),
        games = (0 until games.length()).map { parseProgressGame(games.getJSONObject(it)) },
        roles = (0 until roles.length()).map {
            val role = roles.getJSONObject(it)
            PlayerStatisticsRole(
                role = role.getString("role"),
                gamesPlayed = role.getInt("gamesPlayed"),
                wins = role.getInt("wins"),
            )
        },
        nextOffset = protocols.nullableInt("nextOffset"),
        tournaments = (0 until tournaments.length()).map {
            val item = tournaments.getJSONObject(it)
            // Nominations are optional: a missing or non-array value yields an empty list, and
            // each element is read as a string.
            val nominations = item.optJSONArray("nominations")
            // optString turns a missing clubId or tournamentId into an empty string, and optInt
            // likewise turns a missing protocol offset into 0.
            PlayerStatisticsTournament(
                id = item.getString("id"),
                title = item.getString("title"),
                clubName = item.getString("clubName"),
                date = item.nullableString("date"),
                rank = item.getInt("rank"),
                participantCount = item.getInt("participantCount"),
                isWinner = item.getBoolean("isWinner"),
                nominations = nominations?.let { array ->
                    (0 until array.length()).map(array::getString)
                }.orEmpty(),
                clubId = item.optString("clubId"),
                tournamentId = item.optString("tournamentId"),
            )
        },
        playedLabel = protocols.optString("label"),
        protocolOffset = protocols.optInt("offset"),
    )
}
