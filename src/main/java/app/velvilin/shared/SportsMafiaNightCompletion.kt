/*
 * Pairs a night completion kind with an optional target player id.
 */
package app.velvilin.shared

data class SportsMafiaNightCompletion(
    val kind: SportsMafiaNightCompletionKind,
    val targetPlayerId: String?
)
