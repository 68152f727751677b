/*
 * Connects a judge-game coordinator to the judge mode screen. It reads the coordinator's current
 * screen state and draws nothing until a state exists. From that state's game it derives a
 * control-policy context, then passes the screen callbacks bound to the coordinator. Both the
 * system back press and the screen's exit action go through coordinator.exit with the caller's
 * onBack. While the state holds a pending discipline confirmation, a dialog is drawn after the
 * screen.
 */
package app.velvilin.android.game

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvilin.shared.SportsMafiaJudgeControlPolicy

@Composable
internal fun AndroidJudgeScene(
    coordinator: AndroidJudgeGameCoordinator,
    onBack: () -> Unit,
) {
    // Keyed on both coordinator and onBack, so the back handler and the screen's exit action share
    // one lambda that is rebuilt only when either of them changes.
    val exit = remember(coordinator, onBack) { { coordinator.exit(onBack) } }
    // Registered before the early return below, so back presses are still routed to exit while no
    // screen state has loaded.
    BackHandler { exit() }
    // With no state yet, the composable returns early with an empty screen, and the code below may
    // assume a loaded state.
    val state = coordinator.screenState.value ?: return
    // Recomputed on every recomposition from the current game; the speech navigation lambdas below
    // are keyed on it so they never act on an outdated context.
    val context = SportsMafiaJudgeControlPolicy.context(state.game)
    // Method references are remembered per coordinator, so each callback keeps the same identity
    // across recompositions until the coordinator itself is replaced.
    val dispatch = remember(coordinator) { coordinator::dispatch }
    val startNewGame = remember(coordinator) { coordinator::startNewGame }
    val selectPlayer = remember(coordinator) { coordinator::selectPlayer }
    val nextSpeech = remember(coordinator, context) { { coordinator.nextSpeech(context) } }
    val previousSpeech = remember(coordinator, context) { { coordinator.previousSpeech(context) } }
    val openStop = remember(coordinator) { coordinator::openStop }
    val confirmStop = remember(coordinator) { coordinator::confirmStop }
    val cancelStop = remember(coordinator) { coordinator::cancelStop }
    val pause = remember(coordinator) { coordinator::pause }
    val resetTimer = remember(coordinator) { coordinator::resetTimer }
    val toggleAlive = remember(coordinator) { coordinator::toggleAlive }
    val updateProtocolNotes = remember(coordinator) { coordinator::updateProtocolNotes }
    val dismissFouls = remember(coordinator) { coordinator::dismissFouls }
    val returnToPreviousPhase = remember(coordinator) { coordinator::returnToPreviousPhase }
    val toggleBroadcastPause = remember(coordinator) { coordinator::toggleBroadcastPause }
    val toggleBroadcastRoles = remember(coordinator) { coordinator::toggleBroadcastRoles }
    val updateResultPoints = remember(coordinator) { coordinator::updateResultPoints }
    val updateResultPlayer = remember(coordinator) { coordinator::updateResultPlayer }
    val openResultHistory = remember(coordinator) { coordinator::openResultHistory }
    val openSavedResult = remember(coordinator) { coordinator::openSavedResult }
    val closeHistory = remember(coordinator) { coordinator::closeHistory }
    val recoverLastRemoval = remember(coordinator) { coordinator::recoverLastRemoval }
    val searchPlayer = remember(coordinator) { coordinator::searchPlayer }
    // Not remembered, because it is derived from the current game and must follow it on each
    // recomposition.
    val showPublicRating = coordinator.showPublicRating(state.game)
    val refreshRating = remember(coordinator) { coordinator::refreshRating }
    val exportProtocol = remember(coordinator) { coordinator::exportProtocol }
    val consumeProtocolShare = remember(coordinator) { coordinator::consumeProtocolShare }
    val protocolShareUnavailable = remember(coordinator) { coordinator::protocolShareUnavailable }
    AndroidJudgeModeScreen(
        state = state,
        onAction = dispatch,
        onNewGame = startNewGame,
        onBack = exit,
        onSelectPlayer = selectPlayer,
        onNextSpeech = nextSpeech,
        onPreviousSpeech = previousSpeech,
        onStop = openStop,
        onConfirmStop = confirmStop,
        onCancelStop = cancelStop,
        paused = state.paused,
        onPause = pause,
        onResetTimer = resetTimer,
        onToggleAlive = toggleAlive,
        onProtocolNotes = updateProtocolNotes,
        onDismissFouls = dismissFouls,
        onReturnPhase = returnToPreviousPhase,
        onToggleBroadcastPause = toggleBroadcastPause,
        onToggleBroadcastRoles = toggleBroadcastRoles,
        onResultPoints = updateResultPoints,
        onResultPlayer = updateResultPlayer,
        onResultHistory = openResultHistory,
        onResultOpenSaved = openSavedResult,
        onResultCloseHistory = closeHistory,
        onRecoverRemoval = recoverLastRemoval,
        playerSearch = coordinator.playerSearch,
        onSearchPlayer = searchPlayer,
        showPublicRating = showPublicRating,
        rating = coordinator.rating,
        onRefreshRating = refreshRating,
        protocolExport = coordinator.protocolExportState,
        canExportProtocol = coordinator.canExportProtocol,
        onExportProtocol = exportProtocol,
        onProtocolShareConsumed = consumeProtocolShare,
        onProtocolShareUnavailable = protocolShareUnavailable,
    )
    // The dialog is composed after the screen, so it appears over it. The remember calls inside
    // this block run only while a confirmation is pending, and they are created again each time a
    // new one appears.
    state.pendingDisciplineConfirmation?.let { confirmation ->
        val confirmDiscipline = remember(coordinator) { coordinator::confirmDisciplineConfirmation }
        val cancelDiscipline = remember(coordinator) { coordinator::cancelDisciplineConfirmation }
        AndroidJudgeDisciplineConfirmationDialog(confirmation, confirmDiscipline, cancelDiscipline)
    }
}
