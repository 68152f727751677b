/*
 * Composes the judge's game-table screen from an immutable game snapshot, and hands every game
 * change back to the caller through callbacks. A felt background sits under a vertically
 * scrollable canvas. AndroidJudgeArenaLayout sizes that canvas from the safe-area size, the
 * current phase and the measured header height. The header is placed on the canvas first. Below it
 * come either the protocol table or the player ring with a centred panel, then the stop bar, the
 * voting overlay or its reopen control, and the help dialog. Header, notes, help and
 * voting-overlay visibility are local UI state; nothing here changes the snapshot directly.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot

/**
 * Parameters with defaults let a caller omit pause, timer reset, alive toggling, notes, broadcast
 * and phase-return support, and those controls then call no-op lambdas. A null timerState is
 * passed on unchanged to the header, the centre panel and the voting overlay.
 */
@Composable
fun AndroidJudgeArena(
    game: SportsMafiaGameSnapshot,
    selected: SportsMafiaPlayerSnapshot?,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    onSelectPlayer: (String) -> Unit,
    onNextSpeech: () -> Unit,
    onPreviousSpeech: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    onNewGame: () -> Unit,
    paused: Boolean = false,
    onPause: () -> Unit = {},
    onResetTimer: () -> Unit = {},
    onToggleAlive: (String) -> Unit = {},
    onProtocolNotes: (String) -> Unit = {},
    broadcast: AndroidJudgeBroadcastState = AndroidJudgeBroadcastState(),
    onToggleBroadcastPause: () -> Unit = {},
    onToggleBroadcastRoles: () -> Unit = {},
    timerState: AndroidJudgeTimerState? = null,
    previousPhaseTitle: String? = null,
    onReturnPhase: () -> Unit = {},
) {
    // Changing the game id, day, phase or any nominee list discards this state and starts it at
    // true again. A dismissed overlay therefore returns when a new vote begins, for example when
    // revote nominees are set. It also returns when the phase leaves Voting and later comes back.
    var votingOverlayShown by remember(
        game.id,
        game.gameDayNumber,
        game.currentPhase,
        game.nominees,
        game.splitSpeechNomineeIds,
        game.revoteNomineeIds,
        game.allOutVoteNomineeIds,
    ) { mutableStateOf(true) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("judge_arena"),
    ) {
        AndroidJudgeFelt()
        // maxWidth and maxHeight here are measured after the safe-drawing insets are removed, so
        // the layout never counts space under system bars.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            val density = LocalDensity.current
            // Stored in dp as a float, starting at 0. On the first frame the layout therefore
            // assumes there is no header. When the header reports its real size, this value
            // changes, the layout is recomputed and the screen composes again.
            var headerHeight by remember { mutableStateOf(0f) }
            // Not remembered, so it is rebuilt on every recomposition from the current size, phase
            // and header height.
            val layout = AndroidJudgeArenaLayout(maxWidth.value, maxHeight.value, game.currentPhase, headerHeight)
            // The canvas can be taller than the viewport, and vertical scrolling keeps its lower
            // part reachable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .testTag("judge_arena_scroll"),
            ) {
                // Fixed-size canvas sized by the arena layout.
                Box(
                    modifier = Modifier
                        .width(layout.width.dp)
                        .height(layout.height.dp),
                ) {
        var rolesVisible by remember { mutableStateOf(true) }
        var notesOpen by remember { mutableStateOf(false) }
        var helpVisible by remember { mutableStateOf(false) }
        val scale = layout.scale

        // The broadcast pause is disabled in the Result phase, and broadcast controls are hidden
        // during Voting. onSizeChanged reports pixels, which are converted to a dp value before
        // being fed back into the layout.
        AndroidJudgeHeader(
            timerSeconds = timerSeconds,
            scale = scale,
            onBack = onBack,
            onNewGame = onNewGame,
            onPause = onPause,
            onToggleRoles = { rolesVisible = !rolesVisible },
            rolesVisible = rolesVisible,
            onToggleTable = { notesOpen = !notesOpen },
            tableOpen = notesOpen,
            onHelp = { helpVisible = true },
            broadcast = broadcast,
            isResult = game.currentPhase == app.velvilin.shared.SportsMafiaPhase.Result,
            onToggleBroadcastPause = onToggleBroadcastPause,
            onToggleBroadcastRoles = onToggleBroadcastRoles,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(top = 2.dp)
                .onSizeChanged { headerHeight = with(density) { it.height.toDp().value } },
            wideTablet = layout.wideTablet,
            timerState = timerState,
            phaseReturn = {
                AndroidJudgePhaseReturn(
                    previousTitle = previousPhaseTitle,
                    currentTitle = phaseTitle(game.currentPhase),
                    onConfirm = onReturnPhase,
                )
            },
            showBroadcast = game.currentPhase != app.velvilin.shared.SportsMafiaPhase.Voting,
            paused = paused,
        )

        // Opening the notes replaces both the player ring and the centre panel with the protocol
        // table. Its top padding follows the layout's top safe edge, and the 84 dp bottom padding
        // keeps it clear of the stop bar.
        if (notesOpen) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 10.dp, top = layout.topSafeBottom.dp, end = 10.dp, bottom = 84.dp),
            ) {
                AndroidJudgeProtocolTable(
                    game = game,
                    selectedId = selected?.id,
                    rolesVisible = rolesVisible,
                    onSelect = onSelectPlayer,
                    onAction = onAction,
                )
            }
        } else {
        AndroidJudgePlayerRing(
            game = game,
            selected = selected,
            rolesVisible = rolesVisible,
            layout = layout,
            onSelectPlayer = onSelectPlayer,
            onAction = onAction,
        )

        // The offset centres the panel on layout.center. For example, a centre x of 400 and a
        // panel width of 300 put its left edge at 250.
        Box(
            modifier = Modifier
                .offset(
                    x = (layout.center.x - layout.centerPanelWidth / 2).dp,
                    y = (layout.center.y - layout.centerPanelHeight / 2).dp,
                )
                .width(layout.centerPanelWidth.dp)
                .height(layout.centerPanelHeight.dp)
                .testTag("judge_center_panel"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // With heightIn and wrapContentHeight together, the panel shrinks to fit its content
            // but never grows past the height the layout reserved for it, and it stays aligned to
            // the top.
            AndroidJudgeCenter(
                game = game,
                selected = selected,
                timerSeconds = timerSeconds,
                onAction = onAction,
                onNextSpeech = onNextSpeech,
                onPreviousSpeech = onPreviousSpeech,
                paused = paused,
                onPause = onPause,
                onResetTimer = onResetTimer,
                onToggleAlive = onToggleAlive,
                onProtocolNotes = onProtocolNotes,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = layout.centerPanelHeight.dp)
                    .wrapContentHeight(),
                wideTablet = layout.wideTablet,
                timerState = timerState,
            )
        }
        }

        // The stop bar is drawn whether or not the notes are open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 8.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Keyed by game id so the stop bar's state starts fresh for each game.
            key(game.id) {
                AndroidJudgeStopBar(onStop = onStop, scale = layout.scale)
            }
        }

        // Dismissing the overlay swaps it for a reopen control, which sets the flag back to true.
        // Outside Voting neither is shown.
        if (game.currentPhase == app.velvilin.shared.SportsMafiaPhase.Voting && votingOverlayShown) {
            AndroidJudgeVotingOverlay(
                game = game,
                onAction = onAction,
                timerSeconds = timerSeconds,
                paused = paused,
                onPause = onPause,
                onResetTimer = onResetTimer,
                timerState = timerState,
                onClose = { votingOverlayShown = false },
                previousPhaseTitle = previousPhaseTitle,
                onReturnPhase = onReturnPhase,
            )
        } else if (game.currentPhase == app.velvilin.shared.SportsMafiaPhase.Voting) {
            AndroidJudgeVotingReopenControl(onClick = { votingOverlayShown = true })
        }

        // Composed last, so the dialog is drawn above every other element on the canvas.
        if (helpVisible) {
            AndroidJudgeHelpDialog(
                onDismiss = { helpVisible = false },
            )
        }
                }
            }
        }
    }
}
