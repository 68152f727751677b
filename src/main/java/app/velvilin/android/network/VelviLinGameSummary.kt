/*
 * Holds one game's id and title, plus a phase and sync revision that may be null.
 */
package app.velvilin.android.network

data class VelviLinGameSummary(
    val id: String,
    val title: String,
    val currentPhase: String?,
    val syncRevision: Int?,
)
