/*
 * Stateless integer checks for voting, where negative player and vote counts act as zero and
 * results never drop below zero. Majority means strictly more than half of the alive players.
 */
package app.velvilin.shared

object SportsMafiaVotingRules {
    /**
     * Clamps a count into 0..alive: a count of 9 with 7 alive gives 7, and a negative alive count
     * shrinks the range to 0..0.
     */
    fun normalizedVoteCount(
        count: Int,
        alivePlayerCount: Int,
    ): Int = count.coerceIn(0, alivePlayerCount.coerceAtLeast(0))

    fun updatedVoteCount(
        current: Int,
        delta: Int,
        alivePlayerCount: Int,
    ): Int = normalizedVoteCount(
        count = current + delta,
        alivePlayerCount = alivePlayerCount,
    )

    fun remainingVotes(
        alivePlayerCount: Int,
        usedVotesThroughNominee: Int,
    ): Int = (alivePlayerCount.coerceAtLeast(0) - usedVotesThroughNominee.coerceAtLeast(0))
        .coerceAtLeast(0)

    /**
     * With 7 alive, 7/2 is 3, so 4 votes are needed; with 6 alive, 4 are needed as well.
     */
    fun hasMajority(
        votes: Int,
        alivePlayerCount: Int,
    ): Boolean = votes.coerceAtLeast(0) > alivePlayerCount.coerceAtLeast(0) / 2

    fun areAllVotesAllocated(
        totalVotes: Int,
        alivePlayerCount: Int,
    ): Boolean = totalVotes.coerceAtLeast(0) >= alivePlayerCount.coerceAtLeast(0)

    /**
     * Elimination is allowed either when the leader has a majority or when every alive vote has
     * been cast.
     */
    fun canEliminateByVote(
        maxVotes: Int,
        totalVotes: Int,
        alivePlayerCount: Int,
    ): Boolean = hasMajority(
        votes = maxVotes,
        alivePlayerCount = alivePlayerCount,
    ) || areAllVotesAllocated(
        totalVotes = totalVotes,
        alivePlayerCount = alivePlayerCount,
    )

    fun canRunAllOutVote(
        nomineeCount: Int,
        alivePlayerCount: Int,
    ): Boolean = nomineeCount.coerceAtLeast(0) < alivePlayerCount.coerceAtLeast(0)

    fun isAllOutVoteAccepted(
        votes: Int,
        alivePlayerCount: Int,
    ): Boolean = hasMajority(
        votes = votes,
        alivePlayerCount = alivePlayerCount,
    )
}
