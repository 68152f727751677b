/*
 * Shows the prepared lineups of the selected event: a button per lineup to preview it, a seat list
 * for the previewed lineup with a load button, a refresh button, and a confirmation dialog. All
 * input comes from AndroidJudgeSetupUiState, and every click goes out through a callback, so the
 * section changes no state itself. While loadingPrepared is true, the lineup, load and refresh
 * buttons are disabled.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidJudgePreparedLineupsSection(
    state: AndroidJudgeSetupUiState,
    onPreview: (String) -> Unit,
    onSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    allowSelection: Boolean = true,
) {
    // With no selected event or an unprepared one, nothing renders, not even the confirmation
    // dialog.
    val rating = state.selectedEvent ?: return
    if (!rating.prepared) return
    Column {
        // A null formatName is replaced by a fallback label, and a null formatMonth is dropped by
        // listOfNotNull, so no dangling " · " appears.
        Text(
            listOfNotNull(
                rating.formatName ?: "Без отдельного зачёта",
                rating.formatMonth,
            ).joinToString(" · "),
            modifier = Modifier.testTag("judge.prepared.rating"),
            style = MaterialTheme.typography.titleMedium,
        )
        if (rating.status == "cancelled") {
            Text("Вечер отменён. Новый старт недоступен.")
        }
        // Only lineups in state "ready" or "yours" get a preview button.
        state.preparedLineups
            .filter { it.state == "ready" || it.state == "yours" }
            .forEach { lineup ->
                TextButton(
                    onClick = { onPreview(lineup.id) },
                    modifier = Modifier.testTag("judge.prepared.lineup.${lineup.id}"),
                    enabled = !state.loadingPrepared,
                ) {
                    Text(
                        "Игра №${lineup.gameNumber} · " +
                            if (lineup.state == "yours") "Ваша партия" else "Готова",
                    )
                }
            }
        // The preview is looked up in the full list, not the filtered one, so a lineup in any
        // state is shown if previewPreparedId matches it; a null id or no match hides the block.
        val preview = state.preparedLineups.firstOrNull { it.id == state.previewPreparedId }
        if (preview != null) {
            Text(preview.title)
            preview.seats.sortedBy { it.seatNumber }.forEach { seat ->
                Text(
                    "${seat.seatNumber}. ${seat.nickname}",
                    modifier = Modifier.testTag("judge.prepared.seat.${seat.seatNumber}"),
                )
            }
            Text("Роли назначаются судьёй перед игрой.")
            // On a cancelled event, loading stays possible only for the judge's own lineup: a
            // "ready" preview is disabled, while a "yours" preview is enabled when allowSelection
            // is true and nothing is loading.
            OutlinedButton(
                onClick = { onSelect(preview.id) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("judge.prepared.load"),
                enabled = allowSelection && !state.loadingPrepared &&
                    (rating.status != "cancelled" || preview.state == "yours"),
            ) { Text("Загрузить игру в первый свободный стол") }
        }
        TextButton(
            onClick = onRefresh,
            enabled = !state.loadingPrepared,
        ) { Text("Обновить партии") }
        if (state.loadingPrepared) {
            Text("Проверяю партию…")
        }
    }
    // The dialog depends only on confirmPrepared, not on whether a preview is showing.
    if (state.confirmPrepared) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onConfirm,
                ) { Text("Загрузить и перейти к столу") }
            },
            dismissButton = {
                TextButton(
                    onClick = onDismiss,
                ) { Text("Не загружать") }
            },
            title = { Text("Загрузить рассадку в стол?") },
            text = {
                Text(
                    "После подтверждения судья сможет назначать роли, согласовывать выставление лучшего хода и выбор телохранителя.",
                )
            },
        )
    }
}
