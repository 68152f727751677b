/*
 * Bundles a game snapshot, timer state and phase checkpoint history into one recoverable value.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

internal data class AndroidJudgeRemovalRecoverySnapshot(
    val game: SportsMafiaGameSnapshot,
    val timer: AndroidJudgeTimerState,
    val phaseHistory: List<AndroidJudgePhaseCheckpoint>,
)
