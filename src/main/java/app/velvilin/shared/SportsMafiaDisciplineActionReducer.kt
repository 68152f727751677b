/*
 * Turns a discipline game action into a reduction, or null when the action is rejected. The action
 * may carry only `playerId`, plus `value` for the adjust kinds. The change itself is delegated to
 * `SportsMafiaDisciplineReducer`. The result is then marked with a day-voting skip if the outcome
 * gives a reason, checked for a finished game, and wrapped with timer and phase effects.
 */
package app.velvilin.shared

object SportsMafiaDisciplineActionReducer {
    fun reduce(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        val playerId = action.playerId ?: return null
        // Any field that discipline actions do not use, when present, rejects the action.
        if (action.role != null || action.playerIds != null || action.phase != null || action.flag != null) return null

        // Each non-rejecting branch assigns this kind, so it is set before the effects read it.
        val actionKind: SportsMafiaDisciplineActionKind
        val disciplineOutcome = when (action.kind) {
            SportsMafiaGameActionKind.AdjustFoul -> {
                val value = action.value ?: return null
                actionKind = SportsMafiaDisciplineActionKind.Foul
                SportsMafiaDisciplineReducer.adjustFoul(game, playerId, value) ?: return null
            }
            SportsMafiaGameActionKind.AdjustTechnicalFoul -> {
                val value = action.value ?: return null
                actionKind = SportsMafiaDisciplineActionKind.TechnicalFoul
                SportsMafiaDisciplineReducer.adjustTechnicalFoul(game, playerId, value) ?: return null
            }
            SportsMafiaGameActionKind.AdjustSmallTechnicalFoul -> {
                val value = action.value ?: return null
                actionKind = SportsMafiaDisciplineActionKind.SmallTechnicalFoul
                SportsMafiaDisciplineReducer.adjustSmallTechnicalFoul(game, playerId, value) ?: return null
            }
            SportsMafiaGameActionKind.AdjustBigTechnicalFoul -> {
                val value = action.value ?: return null
                actionKind = SportsMafiaDisciplineActionKind.BigTechnicalFoul
                SportsMafiaDisciplineReducer.adjustBigTechnicalFoul(game, playerId, value) ?: return null
            }
            SportsMafiaGameActionKind.AddCompensatedSpeech -> {
                // A compensated speech carries no value, and supplying one rejects the action.
                if (action.value != null) return null
                actionKind = SportsMafiaDisciplineActionKind.CompensatedSpeech
                SportsMafiaDisciplineReducer.addCompensatedSpeechTime(game, playerId) ?: return null
            }
            else -> return null
        }

        val dayVotingSkipReason = disciplineOutcome.dayVotingSkipReason
        val updatedGameWithSkip = if (dayVotingSkipReason == null) {
            disciplineOutcome.game
        } else {
            // The skip is recorded together with the player the outcome names.
            SportsMafiaJudgeSnapshotRules.markDayVotingSkipped(
                game = disciplineOutcome.game,
                reason = dayVotingSkipReason,
                removedPlayerId = disciplineOutcome.playerId,
            )
        }
        // Null means the game did not finish, and the skip-marked snapshot is kept as it is.
        val resolvedGame = SportsMafiaJudgeSnapshotRules.resolveGameIfNeeded(updatedGameWithSkip)
        val updatedGame = resolvedGame ?: updatedGameWithSkip
        // The outcome is copied with the final game, so the outcome's game and `game` refer to the
        // same snapshot.
        return SportsMafiaGameReduction(
            game = updatedGame,
            effects = buildList {
                // Extra speech time is added only while the game continues, because a finished
                // game resets its timers instead.
                if (actionKind == SportsMafiaDisciplineActionKind.CompensatedSpeech && resolvedGame == null) {
                    add(
                        gameEffect(
                            kind = SportsMafiaGameEffectKind.AddSpeechTime,
                            durationSeconds = disciplineOutcome.compensatedSpeechSeconds,
                            isPaused = false,
                        ),
                    )
                }
                // A finished game takes precedence over moving to night. `GameFinished` is emitted
                // before `ResetTimers`.
                if (resolvedGame != null) {
                    add(gameEffect(kind = SportsMafiaGameEffectKind.GameFinished))
                    add(gameEffect(kind = SportsMafiaGameEffectKind.ResetTimers))
                } else if (disciplineOutcome.shouldCancelVoting) {
                    add(gameEffect(kind = SportsMafiaGameEffectKind.MoveToNight))
                }
            },
            discipline = SportsMafiaDisciplineReduction(
                kind = actionKind,
                outcome = disciplineOutcome.copy(game = updatedGame),
            ),
        )
    }
}
