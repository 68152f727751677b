/*
 * One side effect of a reduction; only kind is required, other fields default to null.
 */
package app.velvilin.shared

data class SportsMafiaGameEffect(
    val kind: SportsMafiaGameEffectKind,
    val playerId: String? = null,
    val phase: SportsMafiaPhase? = null,
    val durationSeconds: Double? = null,
    val isPaused: Boolean? = null,
)
