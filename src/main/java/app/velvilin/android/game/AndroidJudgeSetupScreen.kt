/*
 * Builds the judge setup screen as a Scaffold whose title, Back action and body all depend on
 * whether state.draft is null. With no draft, the body is AndroidJudgeSetupEntryContent and Back
 * calls onBack. With a draft, the body is AndroidJudgeRosterScreen and Back calls onCloseRoster,
 * so it leaves the roster rather than the whole screen. Callbacks are handed unchanged to these
 * two child composables, and no state is held here. DemoTableButton is a separate full-width
 * button that opens the training table, drawn in either a filled or an outlined style.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import app.velvilin.android.network.AndroidJudgePlayerSuggestion

/**
 * Most callbacks default to no-ops, so a caller wires only the ones its flow needs. onSelectClub,
 * onSelectEvent, onOpenTraining, onOpenEvent and onBack have no default and must always be
 * supplied. Which child receives each callback depends on state.draft, so a callback takes effect
 * only while its child is shown.
 */
@Composable
fun AndroidJudgeSetupScreen(
    state: AndroidJudgeSetupUiState,
    onSelectClub: (String) -> Unit,
    onSelectEvent: (String?) -> Unit,
    onOpenTraining: () -> Unit,
    onOpenEvent: () -> Unit,
    onContinueEvent: (String) -> Unit = {},
    onOpenSavedResult: (String) -> Unit = {},
    onCloseRoster: () -> Unit = {},
    onNameChanged: (Int, String) -> Unit = { _, _ -> },
    onFocusSeat: (Int) -> Unit = {},
    onChooseEventRosterEntry: (Int, AndroidJudgeEventRosterEntry) -> Unit = { _, _ -> },
    onRetryEventRoster: () -> Unit = {},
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
    onSelectPrepared: (String) -> Unit = {},
    onRestorePreparedSeats: () -> Unit = {},
    onRefreshCatalog: () -> Unit = {},
    onPaperEntry: () -> Unit = {},
    onBack: () -> Unit,
) {
    // The test tag lets UI tests find this screen. The title and Back target use the same null
    // check on state.draft as the body below, so the header and content always switch together.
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
            // A non-null draft means a table is being seated, so only the roster is shown. It gets
            // the seat, search, swap, game-start and prepared-seating callbacks, while the club,
            // event and catalog callbacks go unused in this branch.
            if (state.draft != null) {
                // The first arguments are passed by position, and most of them share the type
                // () -> Unit. Their order must match AndroidJudgeRosterScreen's parameter list up to
                // onFocusSeat; the rest are passed by name.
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
                    onChooseEventRosterEntry = onChooseEventRosterEntry,
                    onRetryEventRoster = onRetryEventRoster,
                    onCancelSwap = onCancelSwap,
                    onPreviewPrepared = onPreviewPrepared,
                    onRefreshPrepared = onRefreshPrepared,
                    onSelectPrepared = onSelectPrepared,
                    onConfirmPrepared = onConfirmPrepared,
                    onDismissPrepared = onDismissPrepared,
                    onRestorePreparedSeats = onRestorePreparedSeats,
                )
            } else {
                // The entry content calls this callback onOpenTable, so onOpenEvent is passed
                // under that name. The prepared-seating callbacks are shared with the roster
                // branch, so the same handlers run from either view.
                AndroidJudgeSetupEntryContent(
                    state = state,
                    onSelectClub = onSelectClub,
                    onSelectEvent = onSelectEvent,
                    onOpenTraining = onOpenTraining,
                    onOpenTable = onOpenEvent,
                    onContinueEvent = onContinueEvent,
                    onOpenSavedResult = onOpenSavedResult,
                    onPreviewPrepared = onPreviewPrepared,
                    onSelectPrepared = onSelectPrepared,
                    onConfirmPrepared = onConfirmPrepared,
                    onDismissPrepared = onDismissPrepared,
                    onRefreshPrepared = onRefreshPrepared,
                    onRefreshCatalog = onRefreshCatalog,
                    onPaperEntry = onPaperEntry,
                )
            }
        }
    }
}

/**
 * Marked internal so other composables in the module can reuse the training-table button.
 */
@Composable
internal fun DemoTableButton(
    onOpenTraining: () -> Unit,
    outlined: Boolean = false,
) {
    // The modifier is built once and given to whichever button is drawn. Both styles therefore
    // fill the width and carry the same test tag, so a test finds the button either way.
    val modifier = Modifier
        .fillMaxWidth()
        .testTag("judge_setup_training")
    // outlined defaults to false, which gives the filled Button. Passing true swaps in
    // OutlinedButton with the same click handler and label.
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
