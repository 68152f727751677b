/*
 * Shows two judge dialogs: a picker for choosing voting nominees and a confirmation before
 * resetting the vote. The picker keeps the current choice in a local Compose state list. Row
 * toggles change that list, and it reaches the caller only as a copied list through onSave.
 * Neither dialog hides itself, so the caller must stop showing it after onSave, onDismiss,
 * onConfirm or onCancel.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.velvilin.shared.SportsMafiaGameSnapshot

@Composable
internal fun AndroidJudgeVotingNomineePicker(
    game: SportsMafiaGameSnapshot,
    allowedNomineeIds: List<String>,
    initiallySelectedIds: List<String> = emptyList(),
    isRevote: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    // The keys make the selection restart from initiallySelectedIds whenever the game id or either
    // list changes; otherwise it survives recomposition. Initial ids are not checked against the
    // candidates, so one with no visible row still counts toward the minimum and is passed to
    // onSave.
    val selected = remember(game.id, allowedNomineeIds, initiallySelectedIds) {
        mutableStateListOf<String>().apply { addAll(initiallySelectedIds) }
    }

    // This is rebuilt on every recomposition. Only living players whose id is in allowedNomineeIds
    // get a row, ordered by seat number.
    val candidates = game.players
        .filter { it.isAlive && it.id in allowedNomineeIds }
        .sortedBy { it.seatNumber }

    // A revote needs at least two nominees, otherwise at least one.
    val minSelectedCount = if (isRevote) 2 else 1

    // Confirm is enabled only when the selection size reaches minSelectedCount. For a revote with
    // one name checked it stays disabled, and with two it enables. The saved list keeps insertion
    // order, with initial ids first and then ids in the order they were checked, not seat order.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (isRevote) {
                    "Исправить переголосование"
                } else {
                    "Добавить кандидатов"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    if (isRevote) {
                        "Оставь не менее двух кандидатов из исходного списка."
                    } else {
                        "Выбери одного или нескольких игроков из общего списка."
                    },
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                for (player in candidates) {
                    // Reading the state list here makes the row recompose when that player is
                    // toggled.
                    val isChecked = player.id in selected
                    // Toggleable calls this with the opposite of isChecked, so add runs only for
                    // an absent id and remove only for a present one.
                    val onValueChange: (Boolean) -> Unit = { checked ->
                        if (checked) {
                            selected.add(player.id)
                        } else {
                            selected.remove(player.id)
                        }
                    }
                    // The whole row handles the click and carries the checkbox role, so tapping
                    // the name toggles too.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = isChecked,
                                role = Role.Checkbox,
                                onValueChange = onValueChange,
                            )
                            .testTag("judge.voting.nominees.candidate.${player.seatNumber}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a null onCheckedChange the checkbox only mirrors the row's state,
                        // so one tap never fires two handlers.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = null,
                        )
                        Text("№${player.seatNumber} ${player.name}")
                    }
                }
                // With no rows, confirm can only enable if the initial selection alone meets the
                // minimum.
                if (candidates.isEmpty()) {
                    Text(
                        "Нет доступных игроков.",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
                TextButton(
                    onClick = { onSave(selected.toList()) },
                    modifier = Modifier.testTag("judge.voting.nominees.add.confirm"),
                    enabled = selected.size >= minSelectedCount,
                ) {
                    Text(if (isRevote) "Сохранить" else "Добавить")
                }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("judge.voting.nominees.add.cancel"),
            ) {
                Text("Отмена")
            }
        },
    )
}

/**
 * Tapping outside and the cancel button both call onCancel, and only the confirm button calls
 * onConfirm. The dialog holds no state of its own.
 */
@Composable
internal fun AndroidJudgeNomineeResetDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Сбросить голосование?") },
        text = { Text("Это очистит текущие голоса и начнёт стол заново.") },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("judge.voting.nominees.reset.confirm"),
            ) {
                Text("Сбросить")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.testTag("judge.voting.nominees.reset.cancel"),
            ) {
                Text("Отмена")
            }
        },
    )
}
