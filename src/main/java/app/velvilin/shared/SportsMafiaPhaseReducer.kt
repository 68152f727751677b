/*
 * Defines the order of game phases, the default timer for each, and which snapshot fields get
 * cleared when the game enters a phase. Each named transition builds a SportsMafiaPhaseTransition
 * through transitionTo, whose reset flags are mostly true by default. applyTransition then copies
 * the snapshot and either clears or keeps each group of fields according to those flags.
 * advancePhaseTransition walks phaseOrder, except after day discussion, where it goes to voting or
 * straight to night depending on whether someone was already eliminated that day.
 */
package app.velvilin.shared

internal object SportsMafiaPhaseReducer {
    /**
     * These values become phaseDuration on the snapshot through applyTransition; a zero means the
     * phase has no timer.
     */
    fun defaultDuration(phase: SportsMafiaPhase): Double = when (phase) {
        SportsMafiaPhase.Setup,
        SportsMafiaPhase.RoleAssignment -> 0.0

        SportsMafiaPhase.Agreement -> 60.0
        SportsMafiaPhase.FreeSeating -> 40.0
        SportsMafiaPhase.DayDiscussion -> 360.0
        SportsMafiaPhase.Voting -> 60.0
        SportsMafiaPhase.Night -> 20.0
        SportsMafiaPhase.MafiaTalk -> 60.0
        SportsMafiaPhase.ProtocolPhase -> 90.0
        SportsMafiaPhase.Result -> 0.0
    }

    /**
     * Returns null when there is no next phase. Result is the last entry, and a phase missing from
     * phaseOrder gives index -1.
     */
    fun advancePhaseTransition(
        currentPhase: SportsMafiaPhase,
        hasDayElimination: Boolean
    ): SportsMafiaPhaseTransition? = when (currentPhase) {
        SportsMafiaPhase.DayDiscussion -> dayDiscussionFinishedTransition(hasDayElimination)
        else -> {
            val order = phaseOrder
            val index = order.indexOf(currentPhase)
            // For example, ProtocolPhase at index 8 moves on to Result at index 9, while Result at
            // index 9 equals lastIndex and gives null.
            if (index < 0 || index >= order.lastIndex) {
                null
            } else {
                val nextPhase = order[index + 1]
                when (nextPhase) {
                    // Entering discussion keeps the speaker and opening seat that prepareDayStart
                    // may have set, but clears the best-move state.
                    SportsMafiaPhase.DayDiscussion -> dayDiscussionTransition().copy(resetBestMoveState = true)
                    else -> transitionTo(phase = nextPhase, resetBestMoveState = true)
                }
            }
        }
    }

    fun roleAssignmentFinishedTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.Agreement,
        speechDuration = 0.0,
        resetBestMoveState = true
    )

    /**
     * If a player was already eliminated today, voting is skipped and the game goes straight to
     * night.
     */
    fun dayDiscussionFinishedTransition(hasDayElimination: Boolean): SportsMafiaPhaseTransition =
        if (hasDayElimination) nightTransition() else votingTransition()

    fun dayDiscussionTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.DayDiscussion,
        resetSelectedSpeaker = false,
        resetCurrentDayOpeningSeat = false
    )

    /**
     * Keeps the nominees gathered during discussion so they can be voted on; the voting tallies
     * themselves are still cleared.
     */
    fun votingTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.Voting,
        resetNominationState = false
    )

    fun nightTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.Night,
        resetBestMoveState = true
    )

    /**
     * Final speech keeps the nomination, protocol, best-move and night state so that play can go
     * on after the speech. It uses 60 instead of the usual 90 for ProtocolPhase, and it clears any
     * winner already set.
     */
    fun finalSpeechTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.ProtocolPhase,
        phaseDuration = 60.0,
        speechDuration = 60.0,
        resetNominationState = false,
        resetProtocolState = false,
        resetBestMoveState = false,
        resetNightState = false,
        clearWinningTeam = true
    )

    /**
     * Keeps hasDayElimination and dayVotingSkipReason so the final snapshot still shows how the
     * last day ended.
     */
    fun resultTransition(): SportsMafiaPhaseTransition = transitionTo(
        phase = SportsMafiaPhase.Result,
        speechDuration = 0.0,
        resetDayElimination = false,
        resetBestMoveState = true
    )

    /**
     * Each reset flag controls a group of fields. resetDayElimination clears both
     * hasDayElimination and dayVotingSkipReason together, and resetBestMoveState also covers
     * judgeRulesState.
     */
    fun applyTransition(
        game: SportsMafiaGameSnapshot,
        transition: SportsMafiaPhaseTransition
    ): SportsMafiaGameSnapshot = game.copy(
        currentPhase = transition.phase,
        phaseDuration = transition.phaseDuration,
        speechDuration = transition.speechDuration,
        roleAssignmentSeatNumber = if (transition.resetRoleAssignmentSeat) null else game.roleAssignmentSeatNumber,
        selectedSpeakerId = if (transition.resetSelectedSpeaker) null else game.selectedSpeakerId,
        currentDayOpeningSeatNumber = if (transition.resetCurrentDayOpeningSeat) null else game.currentDayOpeningSeatNumber,
        nominees = if (transition.resetNominationState) emptyList() else game.nominees,
        nomineeBySpeakerId = if (transition.resetNominationState) null else game.nomineeBySpeakerId,
        votingVotesByPlayerId = if (transition.resetVotingState) null else game.votingVotesByPlayerId,
        splitSpeechNomineeIds = if (transition.resetVotingState) null else game.splitSpeechNomineeIds,
        revoteNomineeIds = if (transition.resetVotingState) null else game.revoteNomineeIds,
        allOutVoteNomineeIds = if (transition.resetVotingState) null else game.allOutVoteNomineeIds,
        allOutVoteCount = if (transition.resetVotingState) null else game.allOutVoteCount,
        finalSpeechPlayerId = if (transition.resetProtocolState) null else game.finalSpeechPlayerId,
        finalSpeechQueueIds = if (transition.resetProtocolState) null else game.finalSpeechQueueIds,
        phaseAfterFinalSpeech = if (transition.resetProtocolState) null else game.phaseAfterFinalSpeech,
        isFinalSpeechTimerStarted = if (transition.resetProtocolState) null else game.isFinalSpeechTimerStarted,
        bestMovePlayerId = if (transition.resetBestMoveState) null else game.bestMovePlayerId,
        bestMoveSeatNumbers = if (transition.resetBestMoveState) null else game.bestMoveSeatNumbers,
        hasDayElimination = if (transition.resetDayElimination) null else game.hasDayElimination,
        nightKillTargetId = if (transition.resetNightState) null else game.nightKillTargetId,
        nightMafiaMissed = if (transition.resetNightState) null else game.nightMafiaMissed,
        nightDonCheckTargetId = if (transition.resetNightState) null else game.nightDonCheckTargetId,
        nightSheriffCheckTargetId = if (transition.resetNightState) null else game.nightSheriffCheckTargetId,
        dayVotingSkipReason = if (transition.resetDayElimination) null else game.dayVotingSkipReason,
        judgeRulesState = if (transition.resetBestMoveState && game.judgeRulesState != null) {
            // A fresh default state replaces the existing one only when one was present; a null
            // judgeRulesState stays null.
            SportsMafiaJudgeRulesState()
        } else {
            game.judgeRulesState
        },
        winningTeam = if (transition.clearWinningTeam) null else game.winningTeam
    )

    /**
     * By default every phase-scoped group is cleared, while best-move state and the winning team
     * are kept. Callers opt out of a reset by passing false for that flag.
     */
    private fun transitionTo(
        phase: SportsMafiaPhase,
        phaseDuration: Double = defaultDuration(phase),
        speechDuration: Double = defaultSpeechDuration(phase),
        resetRoleAssignmentSeat: Boolean = true,
        resetSelectedSpeaker: Boolean = true,
        resetCurrentDayOpeningSeat: Boolean = true,
        resetNominationState: Boolean = true,
        resetVotingState: Boolean = true,
        resetDayElimination: Boolean = true,
        resetProtocolState: Boolean = true,
        resetBestMoveState: Boolean = false,
        resetNightState: Boolean = true,
        clearWinningTeam: Boolean = false
    ): SportsMafiaPhaseTransition = SportsMafiaPhaseTransition(
        phase = phase,
        phaseDuration = phaseDuration,
        speechDuration = speechDuration,
        resetRoleAssignmentSeat = resetRoleAssignmentSeat,
        resetSelectedSpeaker = resetSelectedSpeaker,
        resetCurrentDayOpeningSeat = resetCurrentDayOpeningSeat,
        resetNominationState = resetNominationState,
        resetVotingState = resetVotingState,
        resetDayElimination = resetDayElimination,
        resetProtocolState = resetProtocolState,
        resetBestMoveState = resetBestMoveState,
        resetNightState = resetNightState,
        clearWinningTeam = clearWinningTeam
    )

    /**
     * Only the setup phases, Agreement, FreeSeating and Result use their own speech value; every
     * other phase gets a 60 speech timer.
     */
    private fun defaultSpeechDuration(phase: SportsMafiaPhase): Double = when (phase) {
        SportsMafiaPhase.Setup,
        SportsMafiaPhase.RoleAssignment,
        SportsMafiaPhase.Agreement,
        SportsMafiaPhase.FreeSeating,
        SportsMafiaPhase.Result -> 0.0
        else -> 60.0
    }

    /**
     * Voting is followed by Night in this list, so this is the path taken when advancing from
     * voting. The routing after DayDiscussion is handled separately by advancePhaseTransition.
     */
    private val phaseOrder = listOf(
        SportsMafiaPhase.Setup,
        SportsMafiaPhase.RoleAssignment,
        SportsMafiaPhase.Agreement,
        SportsMafiaPhase.FreeSeating,
        SportsMafiaPhase.DayDiscussion,
        SportsMafiaPhase.Voting,
        SportsMafiaPhase.Night,
        SportsMafiaPhase.MafiaTalk,
        SportsMafiaPhase.ProtocolPhase,
        SportsMafiaPhase.Result
    )
}
