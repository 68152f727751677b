/*
 * Turns an unfinished game back into a setup-phase game that keeps only its seating, so the table
 * can be played again without the progress made so far. It rebuilds the game through the
 * event-game starter from the names in seat order. It then restores each seat's source user id,
 * the original notes and both contexts.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaRole

internal object AndroidJudgeGameDiscard {
    /**
     * Builds a fresh setup-phase game from an unfinished one, keeping its seats, players,
     * notes and event or tournament context.
     */
    fun seatingDraft(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot {
        val binding = AndroidJudgeGameBinding.from(game)
        val fresh = AndroidJudgeGameStart.eventGame(
            title = game.title,
            clubId = binding?.clubId,
            eventId = binding?.eventId ?: binding?.tournamentId.orEmpty(),
            names = game.players.sortedBy { it.seatNumber }.map { it.name },
        )
        // Lookup is by seat number, so a seat missing from the old game gets a null user id, and
        // for a repeated seat the last entry wins.
        val existingUserIds = game.players.associate { it.seatNumber to it.sourceUserId }
        // Every player is revived and reset to Civilian, which clears deaths and role assignments.
        val voidedPlayers = fresh.players.map { player ->
            player.copy(
                sourceUserId = existingUserIds[player.seatNumber],
                isAlive = true,
                role = SportsMafiaRole.Civilian,
            )
        }
        return fresh.copy(
            notes = game.notes,
            tournamentContext = game.tournamentContext,
            eventContext = game.eventContext,
            currentPhase = SportsMafiaPhase.Setup,
            players = voidedPlayers,
            judgeRulesState = fresh.judgeRulesState,
        )
    }
}
