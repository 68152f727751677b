/*
 * Parses judge API bodies into AndroidJudgeEvent, AndroidJudgePreparedLineup and
 * AndroidJudgePreparedSeat values. Required fields are read with getString or getInt, and a
 * missing one throws JSONException, which the API's runCatching reports as a failure; optional
 * fields go through nullable. Event and tournament items fill fields the response lacks with fixed
 * values, and one lineup parser serves both the list responses and the claim response.
 */
@file:JvmName("AndroidJudgePreparedGamesApiKt")

package app.velvilin.android.network

import org.json.JSONObject

/**
 * Club name and city are left empty, prepared is always true, status takes the item's
 * status (default "scheduled"), and a missing time zone falls back to Europe/Moscow.
 */
fun parsePreparedJudgeEvents(body: String): List<AndroidJudgeEvent> {
    val events = JSONObject(body).getJSONArray("events")
    return buildList(events.length()) {
        for (i in 0 until events.length()) {
            val item = events.getJSONObject(i)
            add(AndroidJudgeEvent(
                id = item.getString("id"),
                clubId = item.getString("clubId"),
                title = item.getString("title"),
                clubName = "",
                city = "",
                scheduledAt = item.getString("scheduledAt"),
                timezone = item.nullable("formatTimezone") ?: "Europe/Moscow",
                prepared = true,
                status = item.optString("status", "scheduled"),
                formatId = item.nullable("formatId"),
                formatName = item.nullable("formatName"),
                formatMonth = item.nullable("formatMonth"),
            ))
        }
    }
}

/**
 * Tournaments get an empty schedule time and tournament set to true, which later routes lineup
 * requests to the tournament path.
 */
fun parsePreparedJudgeTournaments(body: String): List<AndroidJudgeEvent> {
    val tournaments = JSONObject(body).getJSONArray("tournaments")
    return buildList(tournaments.length()) {
        for (i in 0 until tournaments.length()) {
            val item = tournaments.getJSONObject(i)
            add(AndroidJudgeEvent(
                id = item.getString("id"),
                clubId = item.getString("clubId"),
                title = item.getString("title"),
                clubName = "",
                city = "",
                scheduledAt = "",
                prepared = true,
                tournament = true,
                externalTournamentId = item.nullable("externalTournamentId"),
            ))
        }
    }
}

fun parsePreparedJudgeLineups(body: String): List<AndroidJudgePreparedLineup> {
    val lineups = JSONObject(body).getJSONArray("lineups")
    return buildList(lineups.length()) {
        for (i in 0 until lineups.length()) add(parsePreparedJudgeLineup(lineups.getJSONObject(i)))
    }
}

/**
 * A present tournamentId replaces eventId and marks the lineup as a tournament one; eventId is
 * required only when tournamentId is absent, so {tournamentId: "t1"} gives eventId "t1" and
 * tournament true.
 */
internal fun parsePreparedJudgeLineup(item: JSONObject): AndroidJudgePreparedLineup {
    val tournamentId = item.nullable("tournamentId")
    val seats = item.getJSONArray("seats")
    return AndroidJudgePreparedLineup(
        id = item.getString("id"),
        eventId = tournamentId ?: item.getString("eventId"),
        title = item.getString("title"),
        gameNumber = item.getInt("gameNumber"),
        seats = buildList(seats.length()) {
            for (i in 0 until seats.length()) {
                val seat = seats.getJSONObject(i)
                add(AndroidJudgePreparedSeat(
                    seatNumber = seat.getInt("seatNumber"),
                    nickname = seat.getString("nickname"),
                    playerId = seat.nullable("playerId"),
                ))
            }
        },
        gameId = item.nullable("gameId"),
        state = item.getString("state"),
        phase = item.nullable("phase"),
        tournament = tournamentId != null,
    )
}

/**
 * Missing, JSON null and blank values all become null; non-blank text is returned untrimmed.
 */
private fun JSONObject.nullable(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
