/*
 * Immutable broadcast status for the judge, which defaults to live with roles visible and nothing
 * pending or syncing.
 */
package app.velvilin.android.game

data class AndroidJudgeBroadcastState(
    val status: String = "live",
    val rolesVisible: Boolean = true,
    val pendingCount: Int = 0,
    val syncing: Boolean = false,
    val error: Boolean = false,
    val canSync: Boolean = false,
    val timerWasPaused: Boolean = false,
)
