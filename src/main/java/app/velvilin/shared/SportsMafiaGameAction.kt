/*
 * One game action: a required kind plus optional player, role, number, phase and flag arguments,
 * all defaulting to null.
 */
package app.velvilin.shared

data class SportsMafiaGameAction(
    val kind: SportsMafiaGameActionKind,
    val playerId: String? = null,
    val role: SportsMafiaRole? = null,
    val value: Int? = null,
    val playerIds: List<String>? = null,
    val phase: SportsMafiaPhase? = null,
    val flag: Boolean? = null,
)
