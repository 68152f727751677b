/*
 * Keeps the record of who voted for whom: the voters picked for each nominee of the running round
 * and, once a round is confirmed, a SportsMafiaVotingRoundSnapshot of its counts and voters.
 */
package app.velvilin.shared

internal object SportsMafiaVotingAttributionRules {
    /**
     * Sets the voters of one nominee, and the nominee's count to their number. Dead or unknown
     * voter ids are dropped. Null outside Voting.
     */
    fun setVotersForNominee(
        game: SportsMafiaGameSnapshot,
        nomineeId: String,
        voterIds: List<String>,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        val aliveIds = game.players.filter { it.isAlive }.map { it.id }.toSet()
        val voters = voterIds.filter { it in aliveIds }.distinct()
        return game.copy(
            votingVotesByPlayerId = (game.votingVotesByPlayerId ?: emptyMap()) + (nomineeId to voters.size),
            votingVotersByNomineeId = (game.votingVotersByNomineeId ?: emptyMap()) + (nomineeId to voters),
        )
    }

    /**
     * Drops one nominee's voters, for a count that no longer comes from them; an empty map
     * becomes null.
     */
    fun clearNominee(
        votersByNomineeId: Map<String, List<String>>?,
        nomineeId: String,
    ): Map<String, List<String>>? = votersByNomineeId?.minus(nomineeId)?.takeIf { it.isNotEmpty() }

    /**
     * Appends the confirmed round to confirmedVotingRounds. A running revote makes it a Revote
     * round; a missing or non-positive day number counts as day 1.
     */
    fun recordConfirmedRound(
        game: SportsMafiaGameSnapshot,
        nomineeIds: List<String>,
        voteCountsByNomineeId: Map<String, Int>,
    ): SportsMafiaGameSnapshot {
        val rounds = game.confirmedVotingRounds.orEmpty()
        val dayNumber = (game.gameDayNumber ?: 1).coerceAtLeast(1)
        val voters = game.votingVotersByNomineeId.orEmpty()
        val round = SportsMafiaVotingRoundSnapshot(
            roundId = "${game.id}-$dayNumber-${rounds.size + 1}",
            dayNumber = dayNumber,
            roundType = if (game.revoteNomineeIds.isNullOrEmpty()) SportsMafiaVotingRoundType.Initial else SportsMafiaVotingRoundType.Revote,
            nomineeIds = nomineeIds,
            voteCountsByNomineeId = voteCountsByNomineeId,
            votersByNomineeId = nomineeIds.filter { it in voters }.associateWith { voters.getValue(it) },
        )
        return game.copy(confirmedVotingRounds = rounds + round)
    }
}
