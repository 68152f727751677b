/*
 * Collects the game's rule checks behind one object. It holds the table and card constants and
 * forwards every other call, with arguments unchanged, to a separate rule object for role
 * distribution, penalties, fouls, speech, victory, nomination, seat order, voting, night actions,
 * phases, day voting or the protocol. Callers pass plain counts and flags instead of game state,
 * and this object keeps no mutable state, so its calls can be made in any order. Changing a rule
 * means editing the delegate, not this forwarder; the one value computed here is the compensated
 * speech bonus.
 */
package app.velvilin.shared

object SportsMafiaRules {
    /**
     * Seat arithmetic in SportsMafiaSeatOrderRules wraps around this value, so with 10 seats the
     * seat after 10 is 1. redCards plus blackCards (7 + 3) also add up to it.
     */
    const val tableSize = 10
    const val redCards = 7
    const val blackCards = 3

    /**
     * The four role counts below also sum to the table size: 6 + 2 + 1 + 1 = 10.
     */
    const val civilianCards = 6
    const val mafiaCards = 2

    const val donCards = 1
    const val sheriffCards = 1

    /**
     * Delegates to SportsMafiaRoleDistributionRules, which also backs canAssignRole and
     * isRoleDistributionComplete, so the limit and both checks come from one place.
     */
    fun roleLimit(role: SportsMafiaRole): Int {
        return SportsMafiaRoleDistributionRules.roleLimit(role)
    }

    // Проверяет, можно ли назначить еще один игрок на роль.
    fun canAssignRole(role: SportsMafiaRole, assignedCount: Int): Boolean {
        return SportsMafiaRoleDistributionRules.canAssign(role, assignedCount)
    }

    // Создает стартовый список штрафов.
    fun defaultPenalties(): List<SportsMafiaPenalty> {
        return SportsMafiaPenaltyCalculator.defaultPenalties()
    }

    fun penaltyTotal(penalties: Iterable<SportsMafiaPenaltyKind>): Double {
        return SportsMafiaPenaltyCalculator.penaltyTotal(penalties)
    }

    /**
     * Both penalty helpers here go to SportsMafiaPenaltyCalculator, while the protocol penalty
     * helpers further down go to SportsMafiaProtocolSummaryRules instead, so changing one source
     * does not change the other.
     */
    fun technicalPenaltyPoints(smallTechnicalFouls: Int, bigTechnicalFouls: Int): Double {
        return SportsMafiaPenaltyCalculator.technicalPenaltyPoints(
            smallTechnicalFouls = smallTechnicalFouls,
            bigTechnicalFouls = bigTechnicalFouls
        )
    }

    /**
     * Each foul helper below forwards to SportsMafiaFoulRules under the same name. Fouls,
     * technical fouls and penalty technical fouls are kept as three separate counters, each with
     * its own count and update function.
     */
    fun foulCount(value: Int): Int {
        return SportsMafiaFoulRules.foulCount(value)
    }

    fun technicalFoulCount(value: Int): Int {
        return SportsMafiaFoulRules.technicalFoulCount(value)
    }

    fun penaltyTechnicalFoulCount(value: Int): Int {
        return SportsMafiaFoulRules.penaltyTechnicalFoulCount(value)
    }

    /**
     * Takes the current count and a delta rather than the new value, so any limits on the
     * resulting count are applied inside SportsMafiaFoulRules.
     */
    fun updatedFoulCount(current: Int, delta: Int): Int {
        return SportsMafiaFoulRules.updatedFoulCount(current, delta)
    }

    fun updatedTechnicalFoulCount(current: Int, delta: Int): Int {
        return SportsMafiaFoulRules.updatedTechnicalFoulCount(current, delta)
    }

    fun updatedPenaltyTechnicalFoulCount(current: Int, delta: Int): Int {
        return SportsMafiaFoulRules.updatedPenaltyTechnicalFoulCount(current, delta)
    }

    fun isDisqualifiedByFouls(fouls: Int): Boolean {
        return SportsMafiaFoulRules.isDisqualifiedByFouls(fouls)
    }

    fun isDisqualifiedByTechnicalFouls(technicalFouls: Int): Boolean {
        return SportsMafiaFoulRules.isDisqualifiedByTechnicalFouls(technicalFouls)
    }

    /**
     * The default for threeFoulPenaltyConsumed is applied here and the value is always passed on
     * explicitly, so callers that omit it send false whatever default the delegate declares.
     */
    fun configuredSpeechDuration(
        baseDuration: Double,
        isDayDiscussion: Boolean,
        fouls: Int,
        threeFoulPenaltyConsumed: Boolean = false
    ): Double {
        return SportsMafiaSpeechRules.configuredSpeechDuration(
            baseDuration = baseDuration,
            isDayDiscussion = isDayDiscussion,
            fouls = fouls,
            threeFoulPenaltyConsumed = threeFoulPenaltyConsumed
        )
    }

    // Проверяет, что роли за столом распределены полностью.
    fun isRoleDistributionComplete(roles: Iterable<SportsMafiaRole>): Boolean {
        return SportsMafiaRoleDistributionRules.isComplete(roles)
    }

    /**
     * Only the alive counts of the two colours are needed. A null result from
     * SportsMafiaVictoryRules is returned as is, and callers must handle it.
     */
    fun winningTeam(
        redAliveCount: Int,
        blackAliveCount: Int
    ): SportsMafiaWinningTeam? {
        return SportsMafiaVictoryRules.winningTeam(
            redAliveCount = redAliveCount,
            blackAliveCount = blackAliveCount
        )
    }

    fun playerBelongsToWinningTeam(
        role: SportsMafiaRole,
        winningTeam: SportsMafiaWinningTeam
    ): Boolean {
        return SportsMafiaVictoryRules.playerBelongsToWinningTeam(role, winningTeam)
    }

    /**
     * All five parameters are Boolean, so positional calls can swap them without a compile error.
     * Named arguments on the delegate call keep the mapping explicit.
     */
    fun canNominate(
        isDayDiscussion: Boolean,
        nomineeIsAlive: Boolean,
        speakerHasNomination: Boolean,
        nomineeAlreadyNominated: Boolean,
        isCurrentSpeakerNomination: Boolean
    ): Boolean {
        return SportsMafiaNominationRules.canNominate(
            isDayDiscussion = isDayDiscussion,
            nomineeIsAlive = nomineeIsAlive,
            speakerHasNomination = speakerHasNomination,
            nomineeAlreadyNominated = nomineeAlreadyNominated,
            isCurrentSpeakerNomination = isCurrentSpeakerNomination
        )
    }

    // Возвращает номер следующего по порядку места после указанного.
    fun nextSeatNumber(after: Int): Int {
        // The seat order rules call seatNumberAtOffset with offset 1, so after seat 10 comes index
        // (9 + 1) % 10 = 0, which is seat 1.
        return SportsMafiaSeatOrderRules.nextSeatNumber(after)
    }

    /**
     * Works on seat numbers 1 to tableSize. The start is shifted to a zero-based index, and both
     * it and the offset are reduced with a non-negative modulo. So start 3 with offset -4 gives
     * index (2 + 6) % 10 = 8, which is seat 9, and an out-of-range start such as 0 is read as seat
     * 10.
     */
    fun seatNumberAtOffset(
        startSeatNumber: Int,
        offset: Int
    ): Int {
        return SportsMafiaSeatOrderRules.seatNumberAtOffset(startSeatNumber, offset)
    }

    /**
     * Every voting helper from here to isAllOutVoteAccepted takes alivePlayerCount and forwards it
     * to SportsMafiaVotingRules, so results depend on the alive count passed in rather than on
     * tableSize.
     */
    fun normalizedVoteCount(
        count: Int,
        alivePlayerCount: Int
    ): Int {
        return SportsMafiaVotingRules.normalizedVoteCount(
            count = count,
            alivePlayerCount = alivePlayerCount
        )
    }

    fun updatedVoteCount(
        current: Int,
        delta: Int,
        alivePlayerCount: Int
    ): Int {
        return SportsMafiaVotingRules.updatedVoteCount(
            current = current,
            delta = delta,
            alivePlayerCount = alivePlayerCount
        )
    }

    fun remainingVotes(
        alivePlayerCount: Int,
        usedVotesThroughNominee: Int
    ): Int {
        return SportsMafiaVotingRules.remainingVotes(
            alivePlayerCount = alivePlayerCount,
            usedVotesThroughNominee = usedVotesThroughNominee
        )
    }

    /**
     * Forwards to hasMajority, so a search for this name in the delegate finds nothing.
     */
    fun hasVotingMajority(
        votes: Int,
        alivePlayerCount: Int
    ): Boolean {
        return SportsMafiaVotingRules.hasMajority(
            votes = votes,
            alivePlayerCount = alivePlayerCount
        )
    }

    // Все голоса должны быть распределены между живыми игроками.
    fun areAllVotesAllocated(
        totalVotes: Int,
        alivePlayerCount: Int
    ): Boolean {
        return SportsMafiaVotingRules.areAllVotesAllocated(
            totalVotes = totalVotes,
            alivePlayerCount = alivePlayerCount
        )
    }

    fun canEliminateByVote(
        maxVotes: Int,
        totalVotes: Int,
        alivePlayerCount: Int
    ): Boolean {
        return SportsMafiaVotingRules.canEliminateByVote(
            maxVotes = maxVotes,
            totalVotes = totalVotes,
            alivePlayerCount = alivePlayerCount
        )
    }

    fun canRunAllOutVote(
        nomineeCount: Int,
        alivePlayerCount: Int
    ): Boolean {
        return SportsMafiaVotingRules.canRunAllOutVote(
            nomineeCount = nomineeCount,
            alivePlayerCount = alivePlayerCount
        )
    }

    fun isAllOutVoteAccepted(
        votes: Int,
        alivePlayerCount: Int
    ): Boolean {
        return SportsMafiaVotingRules.isAllOutVoteAccepted(
            votes = votes,
            alivePlayerCount = alivePlayerCount
        )
    }

    /**
     * Night helpers map to SportsMafiaNightRules with the word Night dropped from their names,
     * such as canSetKillTarget and canSetCheckTarget.
     */
    fun canSetNightKillTarget(
        isNight: Boolean,
        targetIsAlive: Boolean
    ): Boolean {
        return SportsMafiaNightRules.canSetKillTarget(
            isNight = isNight,
            targetIsAlive = targetIsAlive
        )
    }

    fun canSetNightMafiaMissed(isNight: Boolean): Boolean {
        return SportsMafiaNightRules.canSetMafiaMissed(isNight)
    }

    /**
     * Three Boolean parameters are passed by name, as with canNominate, so their order at the call
     * site must match these names.
     */
    fun canFinishNight(
        isNight: Boolean,
        hasKillTarget: Boolean,
        mafiaMissed: Boolean
    ): Boolean {
        return SportsMafiaNightRules.canFinishNight(
            isNight = isNight,
            hasKillTarget = hasKillTarget,
            mafiaMissed = mafiaMissed
        )
    }

    fun canSetNightCheckTarget(
        isNight: Boolean,
        targetExists: Boolean
    ): Boolean {
        return SportsMafiaNightRules.canSetCheckTarget(
            isNight = isNight,
            targetExists = targetExists
        )
    }

    fun canClearNightCheckTarget(isNight: Boolean): Boolean {
        return SportsMafiaNightRules.canClearCheckTarget(isNight)
    }

    fun shouldStartFinalSpeechAfterNight(targetIsAlive: Boolean): Boolean {
        return SportsMafiaNightRules.shouldStartFinalSpeechAfterNight(targetIsAlive)
    }

    /**
     * The phase is described by three separate flags rather than a SportsMafiaPhase value, and
     * they are passed by name to SportsMafiaPhaseRules.
     */
    fun canResolveGameInPhase(
        isSetup: Boolean,
        isRoleAssignment: Boolean,
        isResult: Boolean
    ): Boolean {
        return SportsMafiaPhaseRules.canResolveGameInPhase(
            isSetup = isSetup,
            isRoleAssignment = isRoleAssignment,
            isResult = isResult
        )
    }

    /**
     * Forwards to SportsMafiaPhaseReducer.defaultDuration, the same object that builds every phase
     * transition below.
     */
    fun defaultPhaseDuration(phase: SportsMafiaPhase): Double {
        return SportsMafiaPhaseReducer.defaultDuration(phase)
    }

    /**
     * Returns null when the reducer yields no transition for the current phase; the result is
     * passed through unchanged.
     */
    fun advancePhaseTransition(
        currentPhase: SportsMafiaPhase,
        hasDayElimination: Boolean
    ): SportsMafiaPhaseTransition? {
        return SportsMafiaPhaseReducer.advancePhaseTransition(
            currentPhase = currentPhase,
            hasDayElimination = hasDayElimination
        )
    }

    fun roleAssignmentFinishedTransition(): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.roleAssignmentFinishedTransition()
    }

    fun dayDiscussionFinishedTransition(hasDayElimination: Boolean): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.dayDiscussionFinishedTransition(hasDayElimination)
    }

    fun shouldSkipVotingAfterDayRemoval(hasDayRemoval: Boolean): Boolean {
        return SportsMafiaDayVotingRules.shouldSkipVotingAfterDayRemoval(hasDayRemoval)
    }

    fun shouldSkipVotingWithSingleNominee(aliveNomineeCount: Int): Boolean {
        return SportsMafiaDayVotingRules.shouldSkipVotingWithSingleNominee(aliveNomineeCount)
    }

    /**
     * Unlike the two skip checks above, this one also takes gameDayNumber along with the nominee
     * count, and all three go to SportsMafiaDayVotingRules.
     */
    fun shouldSkipFirstDayVotingWithSingleNominee(
        gameDayNumber: Int,
        aliveNomineeCount: Int
    ): Boolean {
        return SportsMafiaDayVotingRules.shouldSkipFirstDayVotingWithSingleNominee(
            gameDayNumber = gameDayNumber,
            aliveNomineeCount = aliveNomineeCount
        )
    }

    fun dayDiscussionTransition(): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.dayDiscussionTransition()
    }

    fun nightTransition(): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.nightTransition()
    }

    fun finalSpeechTransition(): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.finalSpeechTransition()
    }

    fun resultTransition(): SportsMafiaPhaseTransition {
        return SportsMafiaPhaseReducer.resultTransition()
    }

    fun canAddCompensatedSpeechTime(fouls: Int): Boolean {
        // Compensated speech time is split across sources: the permission check and the resulting
        // foul count come from SportsMafiaProtocolRules, while the bonus length is fixed below.
        return SportsMafiaProtocolRules.canAddCompensatedSpeechTime(fouls)
    }

    fun compensatedSpeechFoulCount(currentFouls: Int): Int {
        return SportsMafiaProtocolRules.compensatedSpeechFoulCount(currentFouls)
    }

    fun compensatedSpeechBonusSeconds(): Double {
        // This is the only function here that computes its result itself instead of delegating. It
        // returns a fixed 30.0 as a Double, the same type configuredSpeechDuration and
        // defaultPhaseDuration return.
        return 30.0
    }

    /**
     * requiresBestMove and the three seat-selection checks that follow go to
     * SportsMafiaProtocolRules. They receive only counts and flags, not the selected seats
     * themselves.
     */
    fun requiresBestMove(
        bestMoveAlreadyAssigned: Boolean,
        isEligibleFirstExit: Boolean
    ): Boolean {
        return SportsMafiaProtocolRules.requiresBestMove(
            bestMoveAlreadyAssigned = bestMoveAlreadyAssigned,
            isEligibleFirstExit = isEligibleFirstExit
        )
    }

    fun canAppendBestMoveSeat(
        isBestMoveSelectionActive: Boolean,
        selectedSeatCount: Int,
        isLeavingPlayerSeat: Boolean
    ): Boolean {
        return SportsMafiaProtocolRules.canAppendBestMoveSeat(
            isBestMoveSelectionActive = isBestMoveSelectionActive,
            selectedSeatCount = selectedSeatCount,
            isLeavingPlayerSeat = isLeavingPlayerSeat
        )
    }

    fun canRemoveLastBestMoveSeat(selectedSeatCount: Int): Boolean {
        return SportsMafiaProtocolRules.canRemoveLastBestMoveSeat(selectedSeatCount)
    }

    fun canConfirmBestMove(selectedSeatCount: Int): Boolean {
        return SportsMafiaProtocolRules.canConfirmBestMove(selectedSeatCount)
    }

    /**
     * savedPoints is a non-null Double, so hasSavedPoints tells whether it holds a stored value.
     * Both are passed on together with the winning-team flags and technical foul counts, and the
     * delegate decides which applies.
     */
    fun protocolPlayerPoints(
        savedPoints: Double,
        hasSavedPoints: Boolean,
        hasWinningTeam: Boolean,
        playerBelongsToWinningTeam: Boolean,
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Double {
        return SportsMafiaProtocolSummaryRules.playerPoints(
            savedPoints = savedPoints,
            hasSavedPoints = hasSavedPoints,
            hasWinningTeam = hasWinningTeam,
            playerBelongsToWinningTeam = playerBelongsToWinningTeam,
            smallTechnicalFouls = smallTechnicalFouls,
            bigTechnicalFouls = bigTechnicalFouls
        )
    }

    /**
     * Named like technicalPenaltyPoints above, but backed by SportsMafiaProtocolSummaryRules
     * rather than SportsMafiaPenaltyCalculator, so the two results can differ if only one delegate
     * changes.
     */
    fun protocolTechnicalPenaltyPoints(
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Double {
        return SportsMafiaProtocolSummaryRules.technicalPenaltyPoints(
            smallTechnicalFouls = smallTechnicalFouls,
            bigTechnicalFouls = bigTechnicalFouls
        )
    }

    /**
     * Small and big technical fouls are priced by separate delegate functions;
     * protocolTechnicalPenaltyPoints covers both counts in one call.
     */
    fun smallTechnicalPenaltyPoints(count: Int): Double {
        return SportsMafiaProtocolSummaryRules.smallTechnicalPenaltyPoints(count)
    }

    fun bigTechnicalPenaltyPoints(count: Int): Double {
        return SportsMafiaProtocolSummaryRules.bigTechnicalPenaltyPoints(count)
    }

    fun hasTechnicalPenalty(
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Boolean {
        return SportsMafiaProtocolSummaryRules.hasTechnicalPenalty(
            smallTechnicalFouls = smallTechnicalFouls,
            bigTechnicalFouls = bigTechnicalFouls
        )
    }

    fun hasProtocolNote(note: String): Boolean {
        // The raw note text is passed on unchanged, with no trimming or checks done here.
        return SportsMafiaProtocolSummaryRules.hasProtocolNote(note)
    }

    /**
     * Only the counts of best-move seats and notes are needed, not the entries themselves.
     */
    fun hasProtocolEntries(
        bestMoveSeatCount: Int,
        noteCount: Int
    ): Boolean {
        return SportsMafiaProtocolSummaryRules.hasProtocolEntries(
            bestMoveSeatCount = bestMoveSeatCount,
            noteCount = noteCount
        )
    }
}
