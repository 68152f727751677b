/*
 * Pure predicates that decide when day voting is skipped: after a day removal, or with exactly one
 * alive nominee. A separate variant applies the single-nominee rule only on the first day.
 */
package app.velvilin.shared

object SportsMafiaDayVotingRules {
    fun shouldSkipFirstDayVotingWithSingleNominee(
        gameDayNumber: Int,
        aliveNomineeCount: Int,
    ): Boolean {
        // A day number of zero or below counts as day one.
        val normalizedDayNumber = gameDayNumber.coerceAtLeast(1)
        return normalizedDayNumber <= 1 &&
            shouldSkipVotingWithSingleNominee(aliveNomineeCount)
    }

    fun shouldSkipVotingAfterDayRemoval(hasDayRemoval: Boolean): Boolean =
        hasDayRemoval

    fun shouldSkipVotingWithSingleNominee(aliveNomineeCount: Int): Boolean =
        aliveNomineeCount == 1
}
