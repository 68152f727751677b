package app.velvilin.shared

internal object SportsMafiaVotingCancellationRules {
    fun recordRemoval(
        game: SportsMafiaGameSnapshot,
        reason: String,
    ): SportsMafiaGameSnapshot {
        // Removals in any other phase leave the game unchanged.
        if (game.currentPhase != SportsMafiaPhase.Night && game.currentPhase != SportsMafiaPhase.ProtocolPhase) {
            return game
        }
        // The result is built on the checkpointed state rather than on the raw judgeRulesState.
        val checkedUntil = SportsMafiaBestMoveRules.checkpoint(game)
        // A missing or non-positive day number counts as day 1, so a removal then targets day 2.
        val currentDay = (game.gameDayNumber ?: 1).coerceAtLeast(1)
        // A removal at night or in the protocol phase cancels voting on the next day.
        val targetDay = currentDay + 1
        return game.copy(
            judgeRulesState = checkedUntil.copy(
                // An already pending reason for the same day is kept.
                pendingVotingSkipReason = checkedUntil.pendingVotingSkipReason?.takeIf {
                    checkedUntil.pendingVotingSkipDayNumber == targetDay
                } ?: reason,
                pendingVotingSkipDayNumber = targetDay,
            ),
        )
    }

    fun beginDay(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot {
        if (game.currentPhase != SportsMafiaPhase.DayDiscussion) return game
        val state = game.judgeRulesState ?: return game
        val reason = state.pendingVotingSkipReason ?: return game
        val currentDay = (game.gameDayNumber ?: 1).coerceAtLeast(1)
        // A skip scheduled for a later day stays pending untouched. A null day number counts as
        // the current day, so that skip applies now.
        if (currentDay < (state.pendingVotingSkipDayNumber ?: currentDay)) return game
        // A pending skip for a past day is only cleared, not applied.
        val matchesPendingWindow = currentDay == (state.pendingVotingSkipDayNumber ?: currentDay)
        return game.copy(
            hasDayElimination = if (matchesPendingWindow) true else game.hasDayElimination,
            dayVotingSkipReason = if (matchesPendingWindow) reason else game.dayVotingSkipReason,
            judgeRulesState = state.copy(
                pendingVotingSkipReason = null,
                pendingVotingSkipDayNumber = null,
            ),
        )
    }
}
