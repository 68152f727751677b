/*
 * Pairs a game snapshot with its timer state so both restore together.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

data class AndroidJudgePhaseCheckpoint(
    val game: SportsMafiaGameSnapshot,
    val timer: AndroidJudgeTimerState,
)
