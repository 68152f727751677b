/*
 * Result of one reduce call: the new snapshot, its effects, and optional discipline and voting
 * outcomes.
 */
package app.velvilin.shared

data class SportsMafiaGameReduction(
    val game: SportsMafiaGameSnapshot,
    val effects: List<SportsMafiaGameEffect>,
    val discipline: SportsMafiaDisciplineReduction? = null,
    val voting: SportsMafiaVotingOutcome? = null,
)
