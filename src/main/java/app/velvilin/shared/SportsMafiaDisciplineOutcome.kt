/*
 * Holds the result of one discipline change: the updated game snapshot, the player's new count and
 * flags for follow-up actions.
 */
package app.velvilin.shared

data class SportsMafiaDisciplineOutcome(
    val game: SportsMafiaGameSnapshot,
    val playerId: String,
    val delta: Int,
    val updatedCount: Int,
    val shouldDisqualifyPlayer: Boolean,
    val didBecomeDisqualified: Boolean,
    val shouldCancelVoting: Boolean,
    val dayVotingSkipReason: String?,
    val shouldDeferThreeFoulPenalty: Boolean,
    val compensatedSpeechSeconds: Double
)
