/*
 * Routes each game action to the code that owns it and returns a SportsMafiaGameReduction, or null
 * when the action is rejected. Discipline, voting, final-speech and speaker kinds are handed over
 * by set membership. Phase moves, role assignment, night targets and player removal are handled
 * here. For these, the action's payload shape is checked first, and only then are the rule objects
 * called. Every phase change applies the transition, prepares the day when it lands on
 * DayDiscussion, checks whether the game is decided, and emits either GameFinished or
 * PhaseChanged, each followed by ResetTimers.
 */
package app.velvilin.shared

object SportsMafiaGameActionReducer {
    /**
     * Kinds in these sets go to their reducer with the action untouched; no payload check happens
     * at this level.
     */
    private val disciplineActions = setOf(
        SportsMafiaGameActionKind.AdjustFoul,
        SportsMafiaGameActionKind.AdjustTechnicalFoul,
        SportsMafiaGameActionKind.AdjustSmallTechnicalFoul,
        SportsMafiaGameActionKind.AdjustBigTechnicalFoul,
        SportsMafiaGameActionKind.AddCompensatedSpeech,
    )
    private val speakerActions = setOf(
        SportsMafiaGameActionKind.SetSpeaker,
        SportsMafiaGameActionKind.ClearSpeaker,
    )
    private val votingActions = setOf(
        SportsMafiaGameActionKind.ToggleNominee,
        SportsMafiaGameActionKind.UpdateVotingNominees,
        SportsMafiaGameActionKind.UpdateRevoteNominees,
        SportsMafiaGameActionKind.AdjustVoteCount,
        SportsMafiaGameActionKind.SetVoteCount,
        SportsMafiaGameActionKind.SetVotingVotersForNominee,
        SportsMafiaGameActionKind.ResetVoteCounts,
        SportsMafiaGameActionKind.SetAllOutVoteCount,
        SportsMafiaGameActionKind.FinishDayDiscussion,
        SportsMafiaGameActionKind.ConfirmVoting,
        SportsMafiaGameActionKind.StartSplitSpeeches,
        SportsMafiaGameActionKind.AdvanceSplitSpeech,
        SportsMafiaGameActionKind.StartFinalSpeech,
    )
    private val finalSpeechActions = setOf(
        SportsMafiaGameActionKind.AppendBestMoveSeat,
        SportsMafiaGameActionKind.RemoveLastBestMoveSeat,
        SportsMafiaGameActionKind.ClearBestMoveSeats,
        SportsMafiaGameActionKind.StartBestMoveTimer,
        SportsMafiaGameActionKind.StartLeavingMinuteTimer,
        SportsMafiaGameActionKind.StartFinalSpeechProtocolTimer,
        SportsMafiaGameActionKind.FinishFinalSpeech,
    )

    /**
     * Null covers both unhandled kinds and handled actions whose payload shape or game state is
     * refused, so the result alone does not tell the two apart.
     */
    fun reduce(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        // The branches of when are tried top to bottom, so the set-membership branches are checked
        // before the individual kinds below them.
        return when (action.kind) {
            in disciplineActions -> SportsMafiaDisciplineActionReducer.reduce(game, action)
            in votingActions -> SportsMafiaVotingActionReducer.reduce(game, action)
            in finalSpeechActions -> SportsMafiaFinalSpeechReducer.reduce(game, action)
            in speakerActions -> SportsMafiaSpeakerActionReducer.reduce(game, action)
            SportsMafiaGameActionKind.AdvancePhase -> advancePhase(game, action)
            // MoveToNight changes no state of its own, so it needs only the empty-payload check
            // before the shared phase path.
            SportsMafiaGameActionKind.MoveToNight -> phaseAction(
                game = game,
                action = action,
                transition = SportsMafiaPhaseReducer.nightTransition(),
            )
            SportsMafiaGameActionKind.MoveToDay -> moveToDay(game, action)
            SportsMafiaGameActionKind.FinishRoleAssignment -> finishRoleAssignment(game, action)
            // Role-assignment changes produce no effects, and a null from the role reducer becomes
            // a null reduction.
            SportsMafiaGameActionKind.ResetRoleAssignment -> noPayload(action) { snapshotOnly(SportsMafiaRoleAssignmentReducer.resetRoleAssignment(game)) }
            SportsMafiaGameActionKind.AssignRole -> roleMutation(action) { playerId, role ->
                SportsMafiaRoleAssignmentReducer.assignRole(game, playerId, role)
            }
            SportsMafiaGameActionKind.ChangeAssignedRole -> roleMutation(action) { playerId, role ->
                SportsMafiaRoleAssignmentReducer.changeAssignedRole(game, playerId, role)
            }
            SportsMafiaGameActionKind.ClearAssignedRole -> playerMutation(action) { playerId ->
                snapshotOnly(
                    SportsMafiaRoleAssignmentReducer.clearAssignedRole(
                        game = game,
                        playerId = playerId,
                    ),
                )
            }
            SportsMafiaGameActionKind.UndoLastRoleAssignment -> noPayload(action) {
                snapshotOnly(SportsMafiaRoleAssignmentReducer.undoLastAssignment(game))
            }
            // Setting a night target emits an effect naming the chosen player. A null from the
            // setter rejects the action without any effect.
            SportsMafiaGameActionKind.SetNightKillTarget -> playerMutation(action) { playerId ->
                SportsMafiaGameReducer.setNightKillTarget(game, playerId)?.let { updatedGame ->
                    gameReduction(
                        updatedGame,
                        arrayOf(gameEffect(SportsMafiaGameEffectKind.NightKillTargetSet, playerId)),
                    )
                }
            }
            // A missed shot reuses the kill-target setter with null. Unlike the Clear kinds below,
            // it still reports a NightMafiaMissed effect.
            SportsMafiaGameActionKind.SetNightMafiaMissed -> noPayload(action) {
                SportsMafiaGameReducer.setNightKillTarget(game, null)?.let { updatedGame ->
                    gameReduction(
                        updatedGame,
                        arrayOf(gameEffect(SportsMafiaGameEffectKind.NightMafiaMissed)),
                    )
                }
            }
            SportsMafiaGameActionKind.SetNightDonCheckTarget -> playerMutation(action) { playerId ->
                SportsMafiaGameReducer.setNightDonCheckTarget(game, playerId)?.let { updatedGame ->
                    gameReduction(
                        updatedGame,
                        arrayOf(gameEffect(SportsMafiaGameEffectKind.NightDonCheckTargetSet, playerId)),
                    )
                }
            }
            // Clearing a check target records no effect, in contrast to setting one.
            SportsMafiaGameActionKind.ClearNightDonCheckTarget -> noPayload(action) {
                snapshotOnly(SportsMafiaGameReducer.setNightDonCheckTarget(game, null))
            }
            SportsMafiaGameActionKind.SetNightSheriffCheckTarget -> playerMutation(action) { playerId ->
                SportsMafiaGameReducer.setNightSheriffCheckTarget(game, playerId)?.let { updatedGame ->
                    gameReduction(
                        updatedGame,
                        arrayOf(gameEffect(SportsMafiaGameEffectKind.NightSheriffCheckTargetSet, playerId)),
                    )
                }
            }
            SportsMafiaGameActionKind.ClearNightSheriffCheckTarget -> noPayload(action) {
                snapshotOnly(SportsMafiaGameReducer.setNightSheriffCheckTarget(game, null))
            }
            SportsMafiaGameActionKind.FinishNight -> finishNight(game, action)
            // The removal rules return a whole reduction, so their effects pass through unchanged.
            SportsMafiaGameActionKind.RemovePlayer -> playerMutation(action) { SportsMafiaManualRemovalRules.remove(game, it) }
            else -> null
        }
    }

    private fun advancePhase(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        // Leaving DayDiscussion through a generic advance is refused. A null hasDayElimination
        // counts as false when the next phase is chosen.
        if (!action.hasNoPayload() || game.currentPhase == SportsMafiaPhase.DayDiscussion) return null
        val transition = SportsMafiaPhaseReducer.advancePhaseTransition(
            currentPhase = game.currentPhase,
            hasDayElimination = game.hasDayElimination == true,
        ) ?: return null
        return phaseReduction(game, transition)
    }

    private fun moveToDay(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        if (!action.hasNoPayload()) return null
        // A missing or non-positive day number is treated as day 1. So null gives 2, 0 gives 2 and
        // 3 gives 4.
        val nextDayNumber = (game.gameDayNumber ?: 1).coerceAtLeast(1) + 1
        // The day number is raised before the transition, so day-start preparation in
        // phaseReduction already sees the new day.
        return phaseReduction(
            game = game.copy(
                gameDayNumber = nextDayNumber,
            ),
            transition = SportsMafiaPhaseReducer.dayDiscussionTransition(),
        )
    }

    private fun finishRoleAssignment(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        // Both an empty payload and canFinish are required; otherwise nothing changes.
        if (!action.hasNoPayload() || !SportsMafiaRoleAssignmentReducer.canFinish(game)) return null
        val updatedGame = SportsMafiaPhaseReducer.applyTransition(
            game = game,
            transition = SportsMafiaPhaseReducer.roleAssignmentFinishedTransition(),
        )
        // The opening seat is read from the snapshot as it was before the transition, with seat 1
        // when unset. It overrides whatever value the transition left.
        return gameReduction(
            game = updatedGame.copy(
                nextDayOpeningSeatNumber = game.nextDayOpeningSeatNumber ?: 1,
            ),
            effects = arrayOf(
                gameEffect(SportsMafiaGameEffectKind.RolesAssigned),
                gameEffect(SportsMafiaGameEffectKind.ResetTimers),
            ),
        )
    }

    private fun finishNight(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? {
        if (!action.hasNoPayload()) return null
        // The completion only picks the next step. The reduction keeps the input snapshot
        // unchanged and emits an effect asking to move to day, or to start the final speech of
        // targetPlayerId.
        val completion = SportsMafiaGameReducer.finishNight(game) ?: return null
        val effect = when (completion.kind) {
            SportsMafiaNightCompletionKind.MoveToDay -> {
                gameEffect(SportsMafiaGameEffectKind.MoveToDay)
            }
            SportsMafiaNightCompletionKind.StartFinalSpeech -> {
                gameEffect(
                    SportsMafiaGameEffectKind.StartFinalSpeech,
                    completion.targetPlayerId,
                )
            }
        }
        return gameReduction(game = game, effects = arrayOf(effect))
    }

    private fun phaseAction(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
        transition: SportsMafiaPhaseTransition,
    ): SportsMafiaGameReduction? {
        return if (action.hasNoPayload()) phaseReduction(game, transition) else null
    }

    private fun phaseReduction(
        game: SportsMafiaGameSnapshot,
        transition: SportsMafiaPhaseTransition,
    ): SportsMafiaGameReduction? {
        val reduced = SportsMafiaPhaseReducer.applyTransition(game, transition)
        // Day-start preparation, including a voting skip left pending by a removal, runs only when
        // the transition lands on DayDiscussion.
        val preparedGame = if (reduced.currentPhase == SportsMafiaPhase.DayDiscussion) {
            SportsMafiaVotingCancellationRules.beginDay(SportsMafiaJudgeSnapshotRules.prepareDayStart(reduced))
        } else {
            reduced
        }
        // A non-null result from resolveGameIfNeeded replaces the prepared snapshot, and
        // GameFinished is reported instead of PhaseChanged.
        val resolvedGame = SportsMafiaJudgeSnapshotRules.resolveGameIfNeeded(preparedGame)
        return if (resolvedGame != null) {
            gameReduction(
                game = resolvedGame,
                effects = arrayOf(
                    gameEffect(SportsMafiaGameEffectKind.GameFinished),
                    gameEffect(SportsMafiaGameEffectKind.ResetTimers),
                ),
            )
        } else {
            gameReduction(
                game = preparedGame,
                effects = arrayOf(
                    gameEffect(SportsMafiaGameEffectKind.PhaseChanged, phase = preparedGame.currentPhase),
                    gameEffect(SportsMafiaGameEffectKind.ResetTimers),
                ),
            )
        }
    }

    private fun roleMutation(
        action: SportsMafiaGameAction,
        mutation: (String, SportsMafiaRole) -> SportsMafiaGameSnapshot?,
    ): SportsMafiaGameReduction? {
        // Only playerId and role may be set; any other field rejects the action.
        if (
            action.value != null ||
            action.playerIds != null ||
            action.phase != null ||
            action.flag != null
        ) {
            return null
        }
        // Each elvis return exits the whole function with null when playerId or role is missing.
        return snapshotOnly(mutation(action.playerId ?: return null, action.role ?: return null))
    }

    /**
     * Uses the same shape check as roleMutation, but playerId is the only allowed field. The
     * mutation builds the full reduction, so each caller picks its own effects.
     */
    private fun playerMutation(
        action: SportsMafiaGameAction,
        mutation: (String) -> SportsMafiaGameReduction?,
    ): SportsMafiaGameReduction? {
        return if (
            action.role != null ||
            action.value != null ||
            action.playerIds != null ||
            action.phase != null ||
            action.flag != null
        ) {
            null
        } else {
            mutation(action.playerId ?: return null)
        }
    }

    private fun noPayload(
        action: SportsMafiaGameAction,
        mutation: () -> SportsMafiaGameReduction?,
    ): SportsMafiaGameReduction? {
        return if (action.hasNoPayload()) mutation() else null
    }

    /**
     * Wraps a snapshot with an empty effect list. A null snapshot from a rule stays null.
     */
    private fun snapshotOnly(game: SportsMafiaGameSnapshot?): SportsMafiaGameReduction? {
        return game?.let { gameReduction(it, arrayOf<SportsMafiaGameEffect>()) }
    }
}
