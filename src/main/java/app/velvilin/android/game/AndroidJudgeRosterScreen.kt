/*
 * Renders the judge's setup screen for a ten-seat game: a header with club, judge, event and fill
 * progress, a section for prepared lineups, a card to resume an unfinished game, an actions menu,
 * an optional list of event registrations, and the seat rows. Seat edits, searches, swaps,
 * shuffles and starts go out through callbacks, and the new state comes back in as
 * AndroidJudgeSetupUiState. The placing mode, the menu, the registrations panel and the clear
 * dialog are local, saveable UI state. A bar pinned at the bottom shows how many seats are filled
 * and holds the start button, whose enabled state combines draft validity, prepared-lineup loading
 * and event status.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidJudgePlayerSuggestion

/**
 * Stateless with respect to the roster: every change is reported through a callback and shown only
 * once the caller passes a new state. The trailing callbacks default to no-ops, so a caller can
 * leave out the event-roster, swap-cancel and prepared-lineup wiring, and those controls then do
 * nothing.
 */
@Composable
fun AndroidJudgeRosterScreen(
    state: AndroidJudgeSetupUiState,
    onNameChanged: (Int, String) -> Unit,
    onChooseSuggestion: (Int, AndroidJudgePlayerSuggestion) -> Unit,
    onRetrySearch: (Int) -> Unit,
    onSwapSeat: (Int) -> Unit,
    onShuffle: () -> Unit,
    onClear: () -> Unit,
    onStartGame: () -> Unit,
    onResumeGame: () -> Unit,
    onConfirmNewGame: () -> Unit,
    onCancelNewGame: () -> Unit,
    onFocusSeat: (Int) -> Unit = {},
    onChooseEventRosterEntry: (Int, AndroidJudgeEventRosterEntry) -> Unit = { _, _ -> },
    onRetryEventRoster: () -> Unit = {},
    onCancelSwap: () -> Unit = {},
    onPreviewPrepared: (String) -> Unit = {},
    onRefreshPrepared: () -> Unit = {},
    onSelectPrepared: (String) -> Unit = {},
    onConfirmPrepared: () -> Unit = {},
    onDismissPrepared: () -> Unit = {},
    onRestorePreparedSeats: () -> Unit = {},
) {
    // With no draft the function returns before emitting anything. The clear and new-game dialogs
    // further down are skipped as well, even if state.confirmNewGame is true.
    val draft = state.draft ?: return
    // Only non-blank names count, so a seat holding just spaces is empty. The count drives both
    // the progress bar (7 names gives 7 / 10f = 0.7) and the "7 / 10" label in the bottom bar.
    val filled = draft.players.count { it.name.isNotBlank() }
    val focusManager = LocalFocusManager.current
    // These four flags belong to this screen only and are not part of AndroidJudgeSetupUiState.
    // rememberSaveable keeps them across configuration changes such as rotation.
    var confirmClearOpen by rememberSaveable { mutableStateOf(false) }
    var isPlacingMode by rememberSaveable { mutableStateOf(false) }
    var actionsOpen by rememberSaveable { mutableStateOf(false) }
    var showEventRoster by rememberSaveable { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The threshold is on the width available to this composable, not the device width. At
        // 900dp and above, seats show in two columns and the content may grow to 1000dp wide;
        // below that they show in a single column capped at 720dp.
        val wideLayout = maxWidth >= 900.dp
        Column(
            modifier = Modifier
                .widthIn(max = if (wideLayout) 1000.dp else 720.dp)
                .fillMaxSize(),
        ) {
        // weight(1f) gives the list all the height left after the bottom Surface is measured, so
        // the start bar stays visible while the seats scroll above it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("judge_roster_screen"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Falls back to a generic label when no club matches selectedClubId, including
                    // when the id is null or the clubs list is empty.
                    val clubName = state.clubs
                        .firstOrNull { it.clubId == state.selectedClubId }
                        ?.clubName
                        ?: "Клуб"
                    val judgeName = state.currentJudgeName.ifBlank { "Судья" }
                    Text(
                        "$clubName · $judgeName",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                    // The event line is omitted entirely when no event is selected; the tournament
                    // flag only picks the prefix label.
                    state.selectedEvent?.let { event ->
                        val kind = if (event.tournament) "Турнир" else "Вечер"
                        Text(
                            "$kind · ${event.title}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                    // The lambda form of progress is read at draw time; filled is at most the
                    // number of players in the draft.
                    LinearProgressIndicator(
                        progress = { filled / 10f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // A roster error is shown inline under the progress bar and does not block the
                    // rest of the screen.
                    state.rosterError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    state.setupNotice?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            item {
                AndroidJudgePreparedLineupsSection(
                    state = state,
                    onPreview = onPreviewPrepared,
                    onRefresh = onRefreshPrepared,
                    onSelect = onSelectPrepared,
                    onConfirm = onConfirmPrepared,
                    onDismiss = onDismissPrepared,
                )
            }

            // The resume card appears only while an unfinished game exists. The same condition
            // changes the start button label below, and may go with state.confirmNewGame before a
            // replacement happens.
            if (state.activeGame != null) {
                item {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    ) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Есть незавершённая игра", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            TextButton(onClick = onResumeGame, modifier = Modifier.testTag("judge_roster_resume")) {
                                Text("Продолжить")
                            }
                        }
                    }
                }
            }

            item {
                Text("Игроки", style = MaterialTheme.typography.titleMedium)
            }

            item {
                Box {
                    OutlinedButton(
                        onClick = { actionsOpen = true },
                        modifier = Modifier.fillMaxWidth().testTag("game.setup.actions"),
                    ) {
                        Text(
                            if (isPlacingMode) {
                                "Действия · выбор мест"
                            } else {
                                "Действия"
                            },
                        )
                    }
                    // Every item closes the menu first. The items that change seats also clear
                    // text focus, so the keyboard and any open search on a seat field are
                    // dismissed before seats move.
                    DropdownMenu(
                        expanded = actionsOpen,
                        onDismissRequest = { actionsOpen = false },
                    ) {
                        // Opens the registrations panel and reports a focused seat: the current
                        // search seat, or seat 1 when there is none. Registrations can only be
                        // assigned while state.activeSearchSeat is set.
                        DropdownMenuItem(
                            modifier = Modifier.testTag("game.setup.action.catalog"),
                            text = { Text("Показать список регистраций") },
                            onClick = {
                                actionsOpen = false
                                showEventRoster = true
                                onFocusSeat(state.activeSearchSeat ?: 1)
                            },
                        )
                        // Leaves placing mode and cancels any half-chosen swap before shuffling.
                        // Otherwise a seat picked before the shuffle could be swapped against a
                        // different player afterwards.
                        DropdownMenuItem(
                            modifier = Modifier.testTag("game.setup.action.shuffle"),
                            text = { Text("Случайно посадить") },
                            onClick = {
                                actionsOpen = false
                                focusManager.clearFocus()
                                isPlacingMode = false
                                onCancelSwap()
                                onShuffle()
                            },
                        )
                        // Toggles placing mode and always cancels a pending swap. Turning the mode
                        // off mid-swap therefore discards the first chosen seat instead of leaving
                        // it pending.
                        DropdownMenuItem(
                            modifier = Modifier.testTag("game.setup.action.reorder"),
                            text = {
                                Text(
                                    if (isPlacingMode) {
                                        "Завершить расстановку"
                                    } else {
                                        "Расставить игроков"
                                    },
                                )
                            },
                            onClick = {
                                actionsOpen = false
                                focusManager.clearFocus()
                                isPlacingMode = !isPlacingMode
                                onCancelSwap()
                            },
                        )
                        // Only opens the confirmation dialog; the roster is cleared from the
                        // dialog's confirm button.
                        DropdownMenuItem(
                            modifier = Modifier.testTag("game.setup.action.clear"),
                            text = { Text("Очистить") },
                            onClick = {
                                actionsOpen = false
                                focusManager.clearFocus()
                                confirmClearOpen = true
                            },
                        )
                        // Disabled unless the state says prepared seats can be restored. Unlike
                        // the other seat-changing items, it neither clears focus nor touches
                        // placing mode or the swap.
                        DropdownMenuItem(
                            modifier = Modifier.testTag("game.setup.action.restore"),
                            enabled = state.canRestorePreparedSeats,
                            text = { Text("Восстановить мест") },
                            onClick = {
                                actionsOpen = false
                                onRestorePreparedSeats()
                            },
                        )
                    }
                }
            }

            // The registrations panel stays open until its hide button is pressed; the actions
            // menu item only opens it.
            if (showEventRoster) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Список регистраций",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            TextButton(
                                onClick = { showEventRoster = false },
                                modifier = Modifier.testTag("judge.setup.eventRoster.toggle"),
                            ) { Text("Скрыть") }
                        }
                        when {
                            // The when branches are checked in order: loading wins over a stale
                            // error, an error wins over an empty list, and the list shows only
                            // when neither applies.
                            state.eventRosterLoading -> {
                                Text(
                                    "Обновляю актуальные регистрации…",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            state.eventRosterError != null -> {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        state.eventRosterError,
                                        modifier = Modifier.weight(1f),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                    // Retry is disabled by state.loadingRoster, a different flag
                                    // from eventRosterLoading, which selects the loading branch
                                    // above.
                                    TextButton(
                                        onClick = onRetryEventRoster,
                                        enabled = !state.loadingRoster,
                                    ) { Text("Повторить") }
                                }
                            }
                            state.eventRoster.isEmpty() -> {
                                Text(
                                    "Регистраций пока нет. Добавьте имя в строку или найдите профиль.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            else -> {
                                // The hint names the seat that a tap will fill, so the judge can
                                // see the target before choosing an entry.
                                Text(
                                    if (state.activeSearchSeat == null) {
                                        "Выберите место, затем игрока из списка."
                                    } else {
                                        "Нажмите игрока, чтобы добавить его на место №${state.activeSearchSeat}."
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Each entry is enabled only while a search seat is active. The
                                // let in onClick guards the same condition, so a tap never calls
                                // onChooseEventRosterEntry without a seat. The test tag is keyed
                                // by registrationId, so entries with the same nickname stay
                                // distinct.
                                state.eventRoster.forEach { entry ->
                                    TextButton(
                                        onClick = {
                                            state.activeSearchSeat?.let { seat ->
                                                onChooseEventRosterEntry(seat, entry)
                                            }
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag(
                                                "judge_event_roster_${entry.registrationId}",
                                            ),
                                        enabled = state.activeSearchSeat != null,
                                        contentPadding = PaddingValues(
                                            horizontal = 8.dp,
                                            vertical = 2.dp,
                                        ),
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                entry.nickname,
                                                modifier = Modifier.weight(1f),
                                            )
                                            // The profile marker appears only for registrations
                                            // linked to a player id; the others show the nickname
                                            // alone.
                                            if (entry.playerId != null) {
                                                Text(
                                                    "Профиль",
                                                    color = MaterialTheme.colorScheme.primary,
                                                    style = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The hint switches once the first seat of a swap is recorded in state.swapSeat, which
            // comes from the caller and not from local state.
            if (isPlacingMode) {
                item {
                    Text(
                        if (state.swapSeat == null) {
                            "Нажмите номера двух игроков, чтобы поменять их местами"
                        } else {
                            "Место №${state.swapSeat} выбрано · нажмите второй номер"
                        },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            if (wideLayout) {
                // Five rows, each pairing seat n with seat n+5: row 0 holds seats 1 and 6, row 4
                // holds seats 5 and 10. Seats 1–5 therefore run down the left column and 6–10 down
                // the right.
                items(5) { rowIndex ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // first throws NoSuchElementException if the draft has no player with that
                        // seat number, so the draft must contain seats 1 through 10. The swap
                        // wrapper reads swapSeat from the state of the current composition, which
                        // is the value before this tap is handled. If seat 3 was already chosen
                        // and seat 7 is tapped, onSwapSeat(7) runs and placing mode ends. A first
                        // tap, when swapSeat is null, keeps the mode on.
                        listOf(rowIndex + 1, rowIndex + 6).forEach { seat ->
                            AndroidJudgeRosterSeatRow(
                                player = draft.players.first { it.seatNumber == seat },
                                state = state,
                                swapMode = isPlacingMode,
                                onNameChanged = onNameChanged,
                                onFocusSeat = onFocusSeat,
                                onChooseSuggestion = onChooseSuggestion,
                                onRetrySearch = onRetrySearch,
                                onSwapSeat = { selected ->
                                    onSwapSeat(selected)
                                    if (state.swapSeat != null) isPlacingMode = false
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            } else {
                // The same seat row and the same swap wrapper as in the wide layout, listed in
                // plain order 1 to 10; the same rule holds that every seat number must be present
                // in the draft.
                items((1..10).toList()) { seat ->
                    AndroidJudgeRosterSeatRow(
                        player = draft.players.first { it.seatNumber == seat },
                        state = state,
                        swapMode = isPlacingMode,
                        onNameChanged = onNameChanged,
                        onFocusSeat = onFocusSeat,
                        onChooseSuggestion = onChooseSuggestion,
                        onRetrySearch = onRetrySearch,
                        onSwapSeat = { selected ->
                            onSwapSeat(selected)
                            if (state.swapSeat != null) isPlacingMode = false
                        },
                    )
                }
            }
        }

        Surface(
            tonalElevation = 4.dp,
            shadowElevation = 6.dp,
        ) {
            // Besides the draft check, starting is blocked while prepared lineups are loading and
            // when the selected event's status is "cancelled". With no selected event the status
            // is null, which is not "cancelled", so only the first two conditions apply.
            val canStartGame = AndroidJudgeRosterDraft.canStart(draft) &&
                !state.loadingPrepared &&
                state.selectedEvent?.status != "cancelled"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$filled / 10",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The button always calls onStartGame; only its label reflects whether an
                // unfinished game exists.
                Button(
                    onClick = onStartGame,
                    modifier = Modifier.weight(1f).testTag("judge_roster_start"),
                    enabled = canStartGame,
                ) { Text(if (state.activeGame == null) "Начать игру" else "Начать новую игру") }
            }
        }
    }
    }

    // Confirming leaves placing mode and cancels any pending swap before clearing, so no swap
    // selection refers to seats that have just been emptied. Dismissing or cancelling only closes
    // the dialog.
    if (confirmClearOpen) {
        AlertDialog(
            onDismissRequest = { confirmClearOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClearOpen = false
                        isPlacingMode = false
                        onCancelSwap()
                        onClear()
                    },
                ) { Text("Очистить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearOpen = false }) { Text("Отмена") }
            },
            title = { Text("Очистить состав?") },
            text = { Text("Все имена на местах будут удалены.") },
        )
    }

    // This dialog is driven by the caller's state.confirmNewGame, not by a local flag. Tapping
    // outside the dialog, pressing back and pressing cancel all call onCancelNewGame, and the
    // caller must reset the flag for the dialog to close.
    if (state.confirmNewGame) {
        AlertDialog(
            onDismissRequest = onCancelNewGame,
            confirmButton = {
                TextButton(onClick = onConfirmNewGame) { Text("Заменить") }
            },
            dismissButton = {
                TextButton(onClick = onCancelNewGame) { Text("Отмена") }
            },
            title = { Text("Начать новую игру?") },
            text = { Text("Незавершённая игра будет заменена новой.") },
        )
    }
}
