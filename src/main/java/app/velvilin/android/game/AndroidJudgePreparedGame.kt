/*
 * Checks that a prepared lineup is a well-formed ten-seat roster and turns it into a game snapshot
 * tied to its event or tournament. validSeats holds the seat rules, and draft applies them after
 * its ownership, event-match and game-id checks. The roster comes from
 * AndroidJudgeRosterDraft.create in seat order, then gets player ids and a context. Every failed
 * check makes draft return null rather than a partial snapshot.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.AndroidJudgePreparedSeat
import app.velvilin.client.judge.JudgePreparedRosterPolicy
import app.velvilin.shared.SportsMafiaEventContext
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaTournamentContext
import java.util.UUID

internal object AndroidJudgePreparedGame {
    fun validSeats(lineup: AndroidJudgePreparedLineup): Boolean {
        // Fixing the size at ten first means the set comparison below proves each seat number
        // 1..10 appears exactly once; seats 1..9 plus a second 5 fail.
        if (lineup.seats.size != 10) return false
        val seats = lineup.seats
        // Null or blank player ids are dropped, so unbound seats never count as duplicates;
        // tournament lineups may leave seats unbound, while event lineups need all ten ids.
        val playerIds = seats.mapNotNull { seat -> seat.playerId?.takeIf(String::isNotBlank) }
        return seats.map(AndroidJudgePreparedSeat::seatNumber).toSet() == (1..10).toSet() &&
            seats.none { it.nickname.isBlank() } &&
            playerIds.distinct().size == playerIds.size &&
            (lineup.tournament || playerIds.size == 10)
    }

    fun draft(
        event: AndroidJudgeEvent,
        lineup: AndroidJudgePreparedLineup
    ): SportsMafiaGameSnapshot? {
        // Lineups whose state and phase the roster policy does not accept produce no draft.
        if (!JudgePreparedRosterPolicy.ownsSetup(lineup.state, lineup.phase)) return null
        if (lineup.tournament != event.tournament || lineup.eventId != event.id) return null
        val gameId = lineup.gameId ?: return null
        // The prepared game id must be a valid UUID.
        runCatching { UUID.fromString(gameId) }.getOrNull() ?: return null
        if (!validSeats(lineup)) return null
        // Sorting by seat number lets index i in both the nickname list and the binding below mean
        // seat i+1.
        val seats = lineup.seats.sortedBy(AndroidJudgePreparedSeat::seatNumber)
        val draft = AndroidJudgeRosterDraft.create(
            title = lineup.title,
            clubId = event.clubId,
            eventId = event.id,
            registrations = seats.map(AndroidJudgePreparedSeat::nickname)
        )
        // Player ids are bound by list position against the sorted seats.
        val bound = draft.players.mapIndexed { index, player ->
            player.copy(sourceUserId = seats[index].playerId)
        }
        // Event games take the event's formatId; both contexts set preparedGameId to the snapshot id, which the restore check compares.
        return if (event.tournament) {
            draft.copy(
                id = gameId,
                players = bound,
                tournamentContext = SportsMafiaTournamentContext(
                    tournamentId = event.id,
                    clubId = event.clubId,
                    externalTournamentId = event.externalTournamentId,
                    title = event.title,
                    lineupId = lineup.id,
                    preparedGameId = gameId
                )
            )
        } else {
            draft.copy(
                id = gameId,
                players = bound,
                eventContext = SportsMafiaEventContext(
                    eventId = event.id,
                    clubId = event.clubId,
                    formatId = event.formatId,
                    lineupId = lineup.id,
                    preparedGameId = gameId,
                    title = event.title
                )
            )
        }
    }
}
