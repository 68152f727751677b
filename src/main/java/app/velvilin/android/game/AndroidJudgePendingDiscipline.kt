/*
 * Bundles a discipline action with the game snapshot taken at request time, plus the target
 * player's name, seat and phase and its trigger.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

/**
 * isManualRemoval defaults to false, so callers set it only for manual removals.
 */
data class AndroidJudgePendingDiscipline(
    val gameAtRequest: SportsMafiaGameSnapshot,
    val action: SportsMafiaGameAction,
    val playerId: String,
    val playerName: String,
    val seatNumber: Int,
    val phase: SportsMafiaPhase,
    val trigger: String,
    val isManualRemoval: Boolean = false,
)
