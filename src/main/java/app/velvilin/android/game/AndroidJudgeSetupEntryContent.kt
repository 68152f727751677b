/*
 * Builds the judge setup screen as one lazy list of cards, chosen from the fields of
 * AndroidJudgeSetupUiState. Every user action goes straight to a callback supplied by the caller.
 * The only state this file keeps itself is whether the archive dialog is open. Without judge
 * access the list stops after an optional error, a demo-only card and a training button. With
 * access it shows, in order: event selection, then either prepared-lineup handling or a start
 * button, then an optional local-continuation button, the completed-games archive, paper entry, a
 * roster error, advanced options and unfinished events.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.EmptyInfoCard
import app.velvilin.android.ui.VelviLinCard
import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * Keeps no state of its own, so a new screen state from the caller redraws the whole list.
 * onContinueEvent receives the selected event's id, and onOpenSavedResult receives a saved game's
 * id.
 */
@Composable
fun AndroidJudgeSetupEntryContent(
    state: AndroidJudgeSetupUiState,
    onSelectClub: (String) -> Unit,
    onSelectEvent: (String?) -> Unit,
    onOpenTraining: () -> Unit,
    onOpenTable: () -> Unit,
    onContinueEvent: (String) -> Unit,
    onOpenSavedResult: (String) -> Unit,
    onPreviewPrepared: (String) -> Unit,
    onSelectPrepared: (String) -> Unit,
    onConfirmPrepared: () -> Unit,
    onDismissPrepared: () -> Unit,
    onRefreshPrepared: () -> Unit,
    onRefreshCatalog: () -> Unit,
    onPaperEntry: () -> Unit,
) {
    // widthIn comes before fillMaxWidth, so the list fills narrow screens but never grows wider
    // than 760dp on wide ones.
    LazyColumn(
        modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // state.error is shown only in this no-access branch. With access, only rosterError and
        // setupNotice are shown, further down.
        if (!state.hasJudgeAccess) {
            state.error?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
            item { AndroidJudgeDemoOnlyCard() }
            item { DemoTableButton(onOpenTraining) }
            // Returning from the LazyColumn builder here means no later item is added, so users
            // without judge access never see selection, start or archive controls.
            return@LazyColumn
        }

        item {
            AndroidJudgeSetupSelectionCard(
                state = state,
                onSelectClub = onSelectClub,
                onSelectEvent = onSelectEvent,
                onRefreshCatalog = onRefreshCatalog,
            )
        }
        val selectedEvent = state.selectedEvent
        // The == true checks treat a missing selected event as false. With no event selected, the
        // plain start button is shown instead of the prepared-lineups section.
        if (selectedEvent?.prepared == true || selectedEvent?.tournament == true) {
            item {
                AndroidJudgePreparedLineupsSection(
                    state = state,
                    onPreview = onPreviewPrepared,
                    onSelect = onSelectPrepared,
                    onRefresh = onRefreshPrepared,
                    allowSelection = true,
                    onConfirm = onConfirmPrepared,
                    onDismiss = onDismissPrepared,
                )
            }
        } else {
            item { AndroidJudgeSetupStartButton(state, onOpenTable) }
        }
        // This check is separate from the prepared/start branch, so the continue button can appear
        // under either one. It shows only when the selected event's id is in the local
        // continuation set.
        if (selectedEvent != null && selectedEvent.id in state.localContinuationEventIds) {
            item {
                TextButton(
                    onClick = { onContinueEvent(selectedEvent.id) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Продолжить локальную игру") }
            }
        }
        item {
            AndroidJudgeCompletedGamesEntry(
                games = state.savedResults,
                onOpenGame = onOpenSavedResult,
            )
        }
        item {
            TextButton(
                onClick = onPaperEntry,
                modifier = Modifier.fillMaxWidth().testTag("judge.setup.paperEntry"),
            ) { Text("Добавить итог по протоколу") }
        }
        // A null rosterError adds no item at all, so no empty space is left in the list.
        state.rosterError?.let { rosterError ->
            item { Text(rosterError, color = MaterialTheme.colorScheme.error) }
        }
        state.setupNotice?.let { notice ->
            item { Text(notice, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        item { AndroidJudgeSetupAdvanced(state, onSelectEvent, onOpenTraining) }
        // This section gets the same continuation id set and onContinueEvent callback as the
        // button above. A local game can therefore be resumed from either place.
        item {
            AndroidJudgeUnfinishedSection(
                events = state.unfinishedEvents,
                localContinuationEventIds = state.localContinuationEventIds,
                previewOnly = state.isPreviewOnly,
                onContinue = onContinueEvent,
            )
        }
    }
}

@Composable
private fun AndroidJudgeCompletedGamesEntry(
    games: List<SportsMafiaGameSnapshot>,
    onOpenGame: (String) -> Unit,
) {
    // Starts closed. Because it uses rememberSaveable, an open archive stays open after a
    // configuration change.
    var archiveVisible by rememberSaveable { mutableStateOf(false) }
    VelviLinCard(modifier = Modifier.fillMaxWidth().testTag("judge.setup.completedGames")) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Проведённые игры", style = MaterialTheme.typography.titleMedium)
            // The card shows only a count or an empty message. The titles of individual games
            // appear only inside the dialog.
            if (games.isEmpty()) {
                Text("Завершённых игр пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text("Сохранено игр: ${games.size}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(
                onClick = { archiveVisible = true },
                modifier = Modifier.testTag("judge.setup.openArchive"),
            ) { Text("Открыть архив") }
        }
    }
    // The dialog sits outside the card and is drawn only while the flag is true. Both the dismiss
    // request and the Close button clear the flag.
    if (archiveVisible) {
        AlertDialog(
            onDismissRequest = { archiveVisible = false },
            confirmButton = {
                TextButton(onClick = { archiveVisible = false }) { Text("Закрыть") }
            },
            title = { Text("Проведённые игры") },
            text = {
                if (games.isEmpty()) {
                    Text("Завершённых игр пока нет.")
                } else {
                    // The height cap of 440dp plus vertical scrolling keeps a long archive inside
                    // the dialog instead of stretching it off screen.
                    Column(
                        modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each saved game becomes a button. Tapping it first closes the dialog and
                        // then passes game.id to onOpenGame, so the dialog is not left open behind
                        // the opened game.
                        games.forEach { game ->
                            TextButton(
                                onClick = {
                                    archiveVisible = false
                                    onOpenGame(game.id)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Text(game.title, style = MaterialTheme.typography.titleSmall)
                                    // A game with no winning team falls back to a generic "game
                                    // finished" label instead of a team title.
                                    Text(
                                        game.winningTeam?.let(::winningTeamTitle) ?: "Игра завершена",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

// Shown instead of the club table while the account holds no active club role.
@Composable
private fun AndroidJudgeDemoOnlyCard() {
    EmptyInfoCard(
        "Клубный стол закрыт",
        "Настоящий стол доступен владельцам, администраторам, организаторам и судьям с активной ролью в клубе. Демо-стол можно вести уже сейчас — без записи в клуб.",
    )
}
