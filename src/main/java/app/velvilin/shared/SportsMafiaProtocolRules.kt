/*
 * Fixed protocol timings and limits, plus checks that gate compensated speech time and best-move
 * seat selection; foul counting goes through SportsMafiaFoulRules.
 */
package app.velvilin.shared

object SportsMafiaProtocolRules {
    const val protocolDurationSeconds: Double = 15.0
    const val leavingMinuteDurationSeconds: Double = 60.0
    const val compensatedSpeechBonusSeconds: Double = 30.0
    const val bestMoveDurationSeconds: Double = 20.0
    const val maximumBestMoveCalls: Int = 3

    /**
     * Allowed only while the count from SportsMafiaFoulRules.foulCount stays below two.
     */
    fun canAddCompensatedSpeechTime(fouls: Int): Boolean {
        return SportsMafiaFoulRules.foulCount(fouls) < 2
    }

    const val compensatedSpeechFoulDelta: Int = 2

    fun compensatedSpeechFoulCount(currentFouls: Int): Int {
        return SportsMafiaFoulRules.updatedFoulCount(
            current = currentFouls,
            delta = compensatedSpeechFoulDelta
        )
    }

    fun canAppendBestMoveSeat(
        isBestMoveSelectionActive: Boolean,
        selectedSeatCount: Int,
        isLeavingPlayerSeat: Boolean
    ): Boolean {
        // A negative count acts as zero, so appends pass at 0, 1 or 2 seats and at most three
        // seats get selected.
        return !isLeavingPlayerSeat &&
            isBestMoveSelectionActive &&
            selectedSeatCount.coerceAtLeast(0) < maximumBestMoveCalls
    }

    fun canConfirmBestMove(selectedSeatCount: Int): Boolean {
        // True for 0 through 3 seats, so confirming with no seats is allowed.
        return selectedSeatCount >= 0 && selectedSeatCount < maximumBestMoveCalls + 1
    }

    fun canRemoveLastBestMoveSeat(selectedSeatCount: Int): Boolean = selectedSeatCount > 0

    fun requiresBestMove(
        bestMoveAlreadyAssigned: Boolean,
        isEligibleFirstExit: Boolean
    ): Boolean {
        return !bestMoveAlreadyAssigned && isEligibleFirstExit
    }
}
