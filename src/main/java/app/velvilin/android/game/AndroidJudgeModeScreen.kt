/*
 * Draws the judge's screen for one game, showing either the finished-game result view or the live
 * arena depending on the game's current phase. All data comes in through AndroidJudgeModeUiState
 * plus a few separate flags and search, rating and export states. Every user intent leaves through
 * a callback, so the composable keeps no state of its own. Status, foul, stop and history overlays
 * sit on top of whichever main view is shown, in the order they are declared.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaWinningTeam

/**
 * Most callbacks default to no-ops, so a caller that wires only onAction, onNewGame and onBack
 * still gets the full layout, with the other controls doing nothing.
 */
@Composable
internal fun AndroidJudgeModeScreen(
    state: AndroidJudgeModeUiState,
    onAction: (SportsMafiaGameAction) -> Unit,
    onNewGame: () -> Unit,
    onBack: () -> Unit,
    onSelectPlayer: (String) -> Unit = {},
    onNextSpeech: () -> Unit = {},
    onPreviousSpeech: () -> Unit = {},
    onStop: () -> Unit = {},
    onConfirmStop: (SportsMafiaWinningTeam) -> Unit = {},
    onCancelStop: () -> Unit = {},
    paused: Boolean = false,
    onPause: () -> Unit = {},
    onResetTimer: () -> Unit = {},
    onToggleAlive: (String) -> Unit = {},
    onProtocolNotes: (String) -> Unit = {},
    onDismissFouls: () -> Unit = {},
    onReturnPhase: () -> Unit = {},
    onToggleBroadcastPause: () -> Unit = {},
    onToggleBroadcastRoles: () -> Unit = {},
    onResultPoints: (String, Boolean, Double) -> Unit = { _, _, _ -> },
    onResultPlayer: (String, String, String?) -> Unit = { _, _, _ -> },
    onResultHistory: () -> Unit = {},
    onResultOpenSaved: (String) -> Unit = {},
    onResultCloseHistory: () -> Unit = {},
    onRecoverRemoval: () -> Unit = {},
    playerSearch: AndroidJudgePlayerSearchState = AndroidJudgePlayerSearchState(),
    onSearchPlayer: (String) -> Unit = {},
    showPublicRating: Boolean = false,
    rating: AndroidJudgeResultRatingState = AndroidJudgeResultRatingState(),
    onRefreshRating: () -> Unit = {},
    protocolExport: AndroidJudgeProtocolExportState = AndroidJudgeProtocolExportState(),
    canExportProtocol: Boolean = false,
    onExportProtocol: () -> Unit = {},
    onProtocolShareConsumed: () -> Unit = {},
    onProtocolShareUnavailable: () -> Unit = {}
) {
    // The raw selection is resolved against the current game before use, and only the arena
    // receives the resolved value rather than state.selectedPlayerId.
    val selectedPlayerId = AndroidJudgeControlSelection.resolve(
        game = state.game,
        temporaryId = state.selectedPlayerId
    )
    // Box stacks children in declaration order, so everything after the main view draws over it;
    // the test tag lets UI tests find the screen.
    Box(
        Modifier
            .fillMaxSize()
            .testTag("judge_screen")
    ) {
        if (state.game.currentPhase == SportsMafiaPhase.Result) {
            // The title gets the status text only when the status is accepted and starts with the
            // fixed saved prefix, while the detail gets it only when it is not accepted. An
            // accepted status without that prefix therefore appears in neither. When a demo club
            // name is present, the primary button starts a new trial game; otherwise it acts like
            // back.
            AndroidJudgeCompletedGameScreen(
                game = state.game,
                demoClubName = state.demoClubName,
                demoExpiresAt = state.demoExpiresAt,
                statusMessage = state.statusText.takeIf { state.statusAccepted && it.startsWith("Игра сохранена") },
                accessMessage = if (state.statusAccepted) null else state.statusText,
                onBack = onBack,
                onNewGame = if (state.demoClubName != null) onNewGame else onBack,
                newGameLabel = if (state.demoClubName != null) "Новая пробная игра" else "К выбору стола",
                onHistory = onResultHistory,
                onPoints = onResultPoints,
                onPlayer = onResultPlayer,
                playerSearch = playerSearch,
                onSearchPlayer = onSearchPlayer,
                showPublicRating = showPublicRating,
                rating = rating,
                onRefreshRating = onRefreshRating,
                showRemovalRecovery = state.removalRecoveryAvailable,
                onRecoverRemoval = onRecoverRemoval,
                protocolExport = protocolExport,
                canExportProtocol = canExportProtocol,
                onExportProtocol = onExportProtocol,
                onProtocolShareConsumed = onProtocolShareConsumed,
                onProtocolShareUnavailable = onProtocolShareUnavailable
            )
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) gives the arena all the height left after the optional recovery
                // action, which keeps that action at the bottom of the column.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    AndroidJudgeArena(
                        game = state.game,
                        selected = selectedPlayerId,
                        timerSeconds = state.timerSeconds,
                        onAction = onAction,
                        onSelectPlayer = onSelectPlayer,
                        onNextSpeech = onNextSpeech,
                        onPreviousSpeech = onPreviousSpeech,
                        onStop = onStop,
                        onBack = onBack,
                        onNewGame = onNewGame,
                        paused = paused,
                        onPause = onPause,
                        onResetTimer = onResetTimer,
                        onToggleAlive = onToggleAlive,
                        onProtocolNotes = onProtocolNotes,
                        broadcast = state.broadcast,
                        onToggleBroadcastPause = onToggleBroadcastPause,
                        onToggleBroadcastRoles = onToggleBroadcastRoles,
                        timerState = state.timerState,
                        previousPhaseTitle = state.previousPhaseTitle,
                        onReturnPhase = onReturnPhase
                    )
                }
                // Removal recovery is offered in both branches; in the result view it is passed as
                // showRemovalRecovery instead.
                if (state.removalRecoveryAvailable) {
                    AndroidJudgeRemovalRecoveryAction(onRecoverRemoval, Modifier.padding(horizontal = 12.dp))
                }
            }
        }
        // The status overlay is drawn in every phase and receives the BoxScope so it can align
        // itself inside the screen.
        AndroidJudgeStatusOverlay(state)
        // Fouls are announced only outside the result phase and only from day 2 onward. A null day
        // counts as 1, so nothing shows until the day is known to be later. The dismissed flag
        // hides the announcement until the state clears it.
        if (
            state.game.currentPhase != SportsMafiaPhase.Result &&
            (state.game.gameDayNumber ?: 1) > 1 &&
            !state.foulAnnouncementDismissed
        ) {
            AndroidJudgeFoulAnnouncement(state.game, onDismissFouls)
        }
        // The stop and history dialogs do not depend on phase, so both can be open together, and
        // history draws on top.
        if (state.stopOpen) {
            AndroidJudgeStopDialog(onConfirmStop, onCancelStop)
        }
        if (state.historyOpen) {
            AndroidJudgeResultHistoryDialog(
                games = state.savedResults,
                onOpen = onResultOpenSaved,
                onDismiss = onResultCloseHistory
            )
        }
    }
}
