/*
 * Captures game id, phase and speaker so that two moments can be compared.
 */
package app.velvilin.shared

data class SportsMafiaJudgeControlContext(
    val gameId: String,
    val phase: SportsMafiaPhase,
    val speakerId: String?,
)
