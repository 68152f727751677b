/*
 * Shows a modal confirmation before a judge removes a player from the game. The wording depends on
 * whether the pending action is a manual removal or a disqualification caused by a trigger.
 * Confirm and cancel only call the caller's callbacks. The dialog keeps no state of its own, so
 * the caller decides when to stop showing it.
 */
package app.velvilin.android.game

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidJudgeDisciplineConfirmationDialog(
    pending: AndroidJudgePendingDiscipline,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the dialog from outside it, such as with back or a tap outside, calls onCancel,
    // so it acts exactly like the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("judge.discipline.confirm")
            ) {
                // The confirm label adds "apply" only for disciplinary removals, because those
                // also carry consequences for the current phase that the body text mentions.
                Text(
                    if (pending.isManualRemoval) {
                        "Снять с игры"
                    } else {
                        "Применить и снять с игры"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel, modifier = Modifier.testTag("judge.discipline.cancel")) {
                Text("Отмена")
            }
        },
        title = { Text(if (pending.isManualRemoval) "Подтвердить снятие игрока?" else "Подтвердить дисквалификацию?") },
        text = {
            Text(
                if (pending.isManualRemoval) {
                    "Место №${pending.seatNumber} · ${pending.playerName} будет снят с игры. " +
                        "Подтвердите удаление игрока."
                } else {
                    "Место №${pending.seatNumber} · ${pending.playerName} будет снят с игры. " +
                        "Подтвердите действие, которое приведёт к ${pending.trigger}; " +
                        "последствия для текущей фазы будут применены."
                }
            )
        },
    )
}
