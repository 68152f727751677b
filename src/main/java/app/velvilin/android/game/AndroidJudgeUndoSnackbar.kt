/*
 * Shows an undo snackbar after a judge saves extra or penalty points, and restores the previous
 * value if the user asks for it.
 */
package app.velvilin.android.game

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State

import app.velvilin.shared.SportsMafiaCompletedGameReducer
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot

import kotlin.math.abs

/**
 * The current argument must be an AndroidJudgeResultEditor.Points, or the cast below throws. The
 * message shows the player name, a sign prefix and the formatted saved value.
 */
private suspend fun showAndroidJudgeUndoSnackbar(
    snackbarHost: SnackbarHostState,
    player: SportsMafiaPlayerSnapshot,
    current: AndroidJudgeResultEditor,
    saved: Double,
    game: SportsMafiaGameSnapshot,
    onPoints: (String, Boolean, Double) -> Unit,
    previous: Double,
    latestGame: State<SportsMafiaGameSnapshot>,
) {
    val signPrefix = if ((current as AndroidJudgeResultEditor.Points).positive) "доп +" else "минус −"
    val message = "${player.name}: $signPrefix${formatPoints(saved)}"
    val action = snackbarHost.showSnackbar(message, "Отменить", duration = SnackbarDuration.Short)
    // The breakdown is read from latestGame after the snackbar has been dismissed, so it reflects
    // any edits made while the snackbar was showing.
    val breakdown = SportsMafiaCompletedGameReducer.pointBreakdown(latestGame.value, current.playerId)
    val currentValue = if (current.positive) breakdown?.positive else breakdown?.negative
    // The undo runs only when the stored value still matches the saved one. For example, if saved
    // is 0.5 and the value is still 0.5, previous is written back; if it has since changed to 1.0,
    // nothing is done.
    if (action == SnackbarResult.ActionPerformed &&
        latestGame.value.id == game.id &&
        currentValue != null &&
        abs(currentValue - saved) < 0.0001
    ) {
        onPoints(current.playerId, current.positive, previous)
    }
}
