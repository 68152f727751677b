/*
 * Composable route that wraps the judge setup screen in the app theme and hands almost every
 * screen action straight to a controller method reference, while club selection, source, training,
 * result and back go to the caller's callbacks. The only state it owns is a saveable flag for
 * whether the paper sheet is open. The sheet is shown only while that flag is set, a club is
 * selected and the state grants judge access. Saving the sheet passes the club id and game
 * snapshot to onSavePaper and then closes it.
 */
package app.velvilin.android.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.velvilin.android.ui.VelviLinTheme
import app.velvilin.shared.SportsMafiaGameSnapshot

@Composable
fun AndroidJudgeSetupRoute(
    state: AndroidJudgeSetupUiState,
    controller: AndroidJudgeSetupController,
    selectClub: (String) -> Unit,
    selectSource: (String?) -> Unit,
    openTraining: () -> Unit,
    openResult: (String) -> Unit,
    goBack: () -> Unit,
    onSavePaper: (String, SportsMafiaGameSnapshot) -> Unit,
) {
    VelviLinTheme {
    // Kept in the route rather than the controller; rememberSaveable lets the open sheet survive
    // recreation of the composition.
    var showPaper by rememberSaveable { mutableStateOf(false) }
    // Copied to a local so the null check below smart-casts it and the onSave lambda captures a
    // non-null id.
    val selectedClubId = state.selectedClubId
    // If the club is cleared or access is lost, the sheet hides but the flag stays true, so it
    // returns once both hold again.
    if (showPaper && selectedClubId != null && state.hasJudgeAccess) {
        AndroidJudgePaperSheet(
            clubId = selectedClubId,
            event = state.selectedEvent,
            onClose = { showPaper = false },
            onSave = { game ->
                onSavePaper(selectedClubId, game)
                showPaper = false
            },
        )
    }
    // onPaperEntry only raises the flag, so the sheet appears on the next recomposition when the gate
    // above passes.
    AndroidJudgeSetupScreen(
        state = state,
        onSelectClub = selectClub,
        onSelectEvent = selectSource,
        onOpenTraining = openTraining,
        onOpenEvent = controller::openSelectedTable,
        onContinueEvent = controller::continueEvent,
        onOpenSavedResult = openResult,
        onCloseRoster = controller::closeRoster,
        onNameChanged = controller::rename,
        onFocusSeat = controller::focusSeat,
        onChooseEventRosterEntry = controller::chooseEventRosterEntry,
        onRetryEventRoster = controller::retryEventRoster,
        onChooseSuggestion = controller::chooseSuggestion,
        onRetrySearch = controller::retrySearch,
        onSwapSeat = controller::swapSeat,
        onCancelSwap = controller::cancelSwap,
        onShuffle = controller::shuffle,
        onClear = controller::clear,
        onStartGame = controller::startGame,
        onResumeGame = controller::resumeGame,
        onConfirmNewGame = controller::confirmNewGame,
        onCancelNewGame = controller::cancelNewGame,
        onPreviewPrepared = controller::previewPrepared,
        onRequestPrepared = controller::requestPrepared,
        onConfirmPrepared = controller::loadPrepared,
        onDismissPrepared = controller::dismissPrepared,
        onRefreshPrepared = controller::refreshSelectedEvent,
        onPaperEntry = { showPaper = true },
        onRefreshCatalog = controller::refreshCatalog,
        onSelectPrepared = controller::selectPreparedLineup,
        onRestorePreparedSeats = { controller.restorePreparedSeats() },
        onBack = goBack,
    )
    }
}
