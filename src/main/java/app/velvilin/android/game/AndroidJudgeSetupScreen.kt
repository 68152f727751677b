package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePlayerSuggestion

/**
 * This composable has two modes keyed on state.draft. Non-null shows the roster, and null shows
 * the club and event picker. Roster callbacks default to no-ops, so a caller using only the picker
 * may omit them.
 */
@Composable
fun AndroidJudgeSetupScreen(
    state: AndroidJudgeSetupUiState,
    onSelectClub: (String) -> Unit,
    onSelectEvent: (String) -> Unit,
    onOpenTraining: () -> Unit,
    onOpenEvent: () -> Unit,
    onOpenSavedResult: (String) -> Unit = {},
    onCloseRoster: () -> Unit = {},
    onNameChanged: (Int, String) -> Unit = { _, _ -> },
    onFocusSeat: (Int) -> Unit = {},
    onChooseSuggestion: (Int, AndroidJudgePlayerSuggestion) -> Unit = { _, _ -> },
    onRetrySearch: (Int) -> Unit = {},
    onSwapSeat: (Int) -> Unit = {},
    onCancelSwap: () -> Unit = {},
    onShuffle: () -> Unit = {},
    onClear: () -> Unit = {},
    onStartGame: () -> Unit = {},
    onResumeGame: () -> Unit = {},
    onConfirmNewGame: () -> Unit = {},
    onCancelNewGame: () -> Unit = {},
    onPreviewPrepared: (String) -> Unit = {},
    onRequestPrepared: () -> Unit = {},
    onConfirmPrepared: () -> Unit = {},
    onDismissPrepared: () -> Unit = {},
    onRefreshPrepared: () -> Unit = {},
    onBack: () -> Unit,
) {
    // The title and the back action both follow state.draft. While a draft exists, back calls
    // onCloseRoster instead of leaving the screen.
    Scaffold(
        modifier = Modifier.testTag("judge_setup_screen"),
        topBar = {
            TopAppBar(
                title = { Text(if (state.draft == null) "Режим судьи" else "Набор стола") },
                navigationIcon = {
                    TextButton(onClick = if (state.draft == null) onBack else onCloseRoster) {
                        Text("Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            if (state.draft != null) {
                // Arguments are passed by position, and most of them share the type () -> Unit.
                // Their order must match AndroidJudgeRosterScreen's parameter list, which differs
                // from this function's own order (onFocusSeat and onCancelSwap come late). A swap
                // would still compile but wire the wrong button.
                AndroidJudgeRosterScreen(
                    state,
                    onNameChanged,
                    onChooseSuggestion,
                    onRetrySearch,
                    onSwapSeat,
                    onShuffle,
                    onClear,
                    onStartGame,
                    onResumeGame,
                    onConfirmNewGame,
                    onCancelNewGame,
                    onFocusSeat,
                    onCancelSwap,
                    onPreviewPrepared,
                    onRequestPrepared,
                    onConfirmPrepared,
                    onDismissPrepared,
                    onRefreshPrepared,
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = 760.dp)
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Without judge access, no clubs or events are listed. Only the error, an
                    // explanation and the filled training button appear.
                    if (!state.hasJudgeAccess) {
                        state.error?.let { error ->
                            item {
                                Text(
                                    error,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        item {
                            Text(
                                "Оба Android-таба открывают один путь подготовки: выберите клуб и событие, проверьте состав и начните игру в судейском режиме.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        item {
                            DemoTableButton(onOpenTraining)
                        }
                    } else {
                        item {
                            Text(
                                "Выберите организацию",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // LazyColumn keys must be unique across the whole list, not per section. A
                        // club id equal to an event id or a saved result id would collide and fail
                        // at runtime. Duplicate clubIds fail the same way.
                        items(
                            state.clubs,
                            key = { it.clubId },
                        ) { club ->
                            SelectableRow(
                                title = club.name,
                                subtitle = "Роль: ${club.clubRole}",
                                selected = state.selectedClub?.clubId == club.clubId,
                                testTag = "judge_setup_club_${club.clubId}",
                                onClick = { onSelectClub(club.clubId) },
                            )
                        }
                        item {
                            Text(
                                "Выберите событие",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        if (state.loading) {
                            item {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            }
                        }
                        state.error?.let { error ->
                            item {
                                Text(
                                    error,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // The empty message is suppressed while loading, so an empty list mid-load
                        // shows only the progress bar. An error and the empty message can appear
                        // together.
                        if (!state.loading && state.visibleEvents.isEmpty()) {
                            item {
                                Text(
                                    "В выбранной организации сейчас нет событий для подготовки стола.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        items(
                            state.visibleEvents,
                            key = { it.id },
                        ) { event ->
                            SelectableRow(
                                title = event.title,
                                subtitle = eventSubtitle(event),
                                selected = state.selectedEvent?.id == event.id,
                                testTag = "judge_setup_event_${event.id}",
                                onClick = { onSelectEvent(event.id) },
                            )
                        }
                        item {
                            // Disabled until an event is selected and while a roster load is
                            // running, so onOpenEvent cannot fire again mid-load.
                            Button(
                                onClick = onOpenEvent,
                                enabled = state.selectedEvent != null && !state.loadingRoster,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("judge_setup_start"),
                            ) {
                                Text(if (state.loadingRoster) "Готовлю состав…" else "Набрать стол")
                            }
                        }
                    }
                    // With access, the training button is outlined and follows the primary button.
                    // The two placements are exclusive, so the shared test tag matches only one
                    // node.
                    if (state.hasJudgeAccess) {
                        item {
                            DemoTableButton(onOpenTraining, outlined = true)
                        }
                    }
                    // Saved results are shown in both access states.
                    if (state.savedResults.isNotEmpty()) {
                        item {
                            Text(
                                "Недавние сохранённые результаты",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // endedAtMillis is formatted with the device's default locale and time
                        // zone, so the same result can show a different day on another device.
                        items(
                            state.savedResults,
                            key = { it.id },
                        ) { result ->
                            SelectableRow(
                                title = result.roomCode,
                                subtitle = "Ночь ${result.nightNumber} · ${java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(java.util.Date(result.endedAtMillis))}",
                                selected = false,
                                testTag = "judge_setup_result_${result.id}",
                                onClick = { onOpenSavedResult(result.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both variants carry the same test tag, so tests find the button regardless of style.
 */
@Composable
private fun DemoTableButton(
    onOpenTraining: () -> Unit,
    outlined: Boolean = false,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .testTag("judge_setup_training")
    if (outlined) {
        OutlinedButton(onClick = onOpenTraining, modifier = modifier) {
            Text("Играть в тренировочный стол")
        }
    } else {
        Button(onClick = onOpenTraining, modifier = modifier) {
            Text("Играть в тренировочный стол")
        }
    }
}

@Composable
private fun SelectableRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // Selection is conveyed only by container colour. The card stays clickable when selected, so
    // repeated taps re-send the same id.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = if (selected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Blank parts are dropped so no dangling " · " appears, and all-blank input gives an empty
 * subtitle. take(16) keeps the "YYYY-MM-DDTHH:MM" prefix of an ISO-style timestamp, and the T
 * becomes a space. A shorter string is kept whole.
 */
private fun eventSubtitle(event: AndroidJudgeEvent): String =
    listOf(event.clubName, event.city, event.scheduledAt.take(16).replace('T', ' '))
        .filter { it.isNotBlank() }
        .joinToString(" · ")
