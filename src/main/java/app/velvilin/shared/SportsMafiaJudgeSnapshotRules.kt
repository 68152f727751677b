/*
 * Picks the opening speaker at the start of a day, passes the word on when a player is removed
 * during discussion, and ends the game once a team has won. Each function takes a snapshot and
 * returns a modified copy; the manual-removal flow calls markDayVotingSkipped and then
 * resolveGameIfNeeded in that order. The seat fields currentDayOpeningSeatNumber and
 * nextDayOpeningSeatNumber connect the two day functions: prepareDayStart sets both, and
 * markDayVotingSkipped reads them to rebuild today's speaking order.
 */
package app.velvilin.shared

internal object SportsMafiaJudgeSnapshotRules {
    fun prepareDayStart(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot {
        // Before any day has set an opening seat, seat 1 opens.
        val openingSeat = game.nextDayOpeningSeatNumber ?: 1
        // Looks at the ten seats starting from the opening seat and keeps the first living player;
        // for example, with opening seat 3 and dead players at offsets 0 and 1, the player at
        // offset 2 speaks first. If nobody is alive, the speaker and today's opening seat are
        // cleared and nextDayOpeningSeatNumber is left as it was.
        val firstAliveSeat = (0..9).asSequence()
            .map { offset -> SportsMafiaSeatOrderRules.seatNumberAtOffset(openingSeat, offset) }
            .mapNotNull { seat -> game.players.firstOrNull { it.seatNumber == seat && it.isAlive } }
            .firstOrNull()
            ?: return game.copy(
                selectedSpeakerId = null,
                currentDayOpeningSeatNumber = null
            )

        // Tomorrow's opening seat is derived from the seat that actually opened today, not from
        // the requested one, so skipped dead seats move the rotation forward.
        return game.copy(
            selectedSpeakerId = firstAliveSeat.id,
            nextDayOpeningSeatNumber = SportsMafiaSeatOrderRules.nextSeatNumber(firstAliveSeat.seatNumber),
            currentDayOpeningSeatNumber = firstAliveSeat.seatNumber
        )
    }

    fun markDayVotingSkipped(
        game: SportsMafiaGameSnapshot,
        reason: String,
        removedPlayerId: String
    ): SportsMafiaGameSnapshot {
        // Outside discussion this is a no-op, so removals during voting or night leave the day
        // state alone.
        if (game.currentPhase != SportsMafiaPhase.DayDiscussion) return game

        var nextGame = game
        // Only the first removal of the day records a reason; later removals keep that first
        // reason.
        if (nextGame.dayVotingSkipReason == null) {
            nextGame = nextGame.copy(hasDayElimination = true, dayVotingSkipReason = reason)
        }
        // Removing anyone other than the current speaker leaves the floor unchanged.
        if (nextGame.selectedSpeakerId != removedPlayerId) return nextGame

        // The word passes to the next alive player after the removed speaker in today's order.
        val openingSeat = nextGame.currentDayOpeningSeatNumber
            ?: nextGame.nextDayOpeningSeatNumber
            ?: 1
        val speakerSeats = (0..9).map { offset ->
            SportsMafiaSeatOrderRules.seatNumberAtOffset(openingSeat, offset)
        }
        val removedSeat = nextGame.players.firstOrNull { it.id == removedPlayerId }?.seatNumber
            ?: return nextGame.copy(selectedSpeakerId = null)
        // If the seat is outside today's order, or the player id is unknown, nobody holds the
        // floor.
        val removedIndex = speakerSeats.indexOf(removedSeat)
        if (removedIndex < 0) return nextGame.copy(selectedSpeakerId = null)

        // Searches only the seats after the removed one and does not wrap back, so when the
        // removed speaker was the last living player in the order the speaker becomes null.
        val nextSpeakerId = speakerSeats.asSequence()
            .drop(removedIndex + 1)
            .mapNotNull { seatNumber -> nextGame.players.firstOrNull { it.seatNumber == seatNumber && it.isAlive } }
            .firstOrNull()
            ?.id

        return nextGame.copy(selectedSpeakerId = nextSpeakerId)
    }

    fun resolveGameIfNeeded(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot? {
        if (!SportsMafiaPhaseRules.canResolveGameInPhase(
                isSetup = game.currentPhase == SportsMafiaPhase.Setup,
                isRoleAssignment = game.currentPhase == SportsMafiaPhase.RoleAssignment,
                isResult = game.currentPhase == SportsMafiaPhase.Result
            )
        ) return null

        // A null result means nobody has won yet, and the caller keeps its own snapshot.
        val winningTeam = SportsMafiaGameReducer.winningTeam(game) ?: return null
        // The Result transition keeps the old winningTeam, so the copy afterwards is what sets the
        // winner.
        return SportsMafiaPhaseReducer.applyTransition(game, SportsMafiaPhaseReducer.resultTransition())
            .copy(
                winningTeam = winningTeam
            )
    }
}
