/*
 * Shows a short snackbar that reports a saved bonus or penalty for a player and offers an undo
 * action. The function suspends until the snackbar closes. It then reads the latest game state and
 * restores the previous value through onPoints. This happens only if the undo action was chosen,
 * the same game is still current, and the stored value still matches what was saved.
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

private suspend fun showPointsUndoSnackbar(
    snackbarHost: SnackbarHostState,
    player: SportsMafiaPlayerSnapshot,
    current: AndroidJudgeResultEditor.Points,
    saved: Double,
    game: SportsMafiaGameSnapshot,
    onPoints: (String, Boolean, Double) -> Unit,
    previous: Double,
    latestGame: State<SportsMafiaGameSnapshot>,
) {
    // The message holds the player's name, then a bonus or minus label chosen by current.positive,
    // then the saved amount.
    val message = player.name + ": " + (if (current.positive) "доп +" else "минус −") + formatPoints(saved)
    val result =
        snackbarHost.showSnackbar(
            message = message,
            actionLabel = "Отменить",
            duration = SnackbarDuration.Short,
        )
    // The value is read from latestGame rather than game because the game may have been updated
    // while showSnackbar was suspended.
    val latestBreakdown = SportsMafiaCompletedGameReducer.pointBreakdown(latestGame.value, current.playerId)
    val currentValue = if (current.positive) latestBreakdown?.positive else latestBreakdown?.negative
    // Undo only if the value has not been changed by another action since.
    val changedByAnotherAction = currentValue == null || !(abs(currentValue - saved) < 0.0001)
    // Passing previous back through onPoints restores the value that stood before the save.
    if (result == SnackbarResult.ActionPerformed && latestGame.value.id == game.id && !changedByAnotherAction) {
        onPoints(current.playerId, current.positive, previous)
    }
}
