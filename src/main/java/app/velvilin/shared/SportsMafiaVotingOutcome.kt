/*
 * Holds one voting result: the next step, the game snapshot, affected player ids, the reason and
 * the vote count.
 */
package app.velvilin.shared

data class SportsMafiaVotingOutcome(
    val kind: SportsMafiaVotingOutcomeKind,
    val game: SportsMafiaGameSnapshot,
    val playerIds: List<String> = emptyList(),
    val reason: SportsMafiaVotingOutcomeReason = SportsMafiaVotingOutcomeReason.None,
    val voteCount: Int = 0,
    val requiresBestMove: Boolean = false,
)
