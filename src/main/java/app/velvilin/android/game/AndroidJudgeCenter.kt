/*
 * Routes the judge's control surface by the current game phase. Day discussion gets its own
 * console with speech navigation, pause, timer reset and alive toggling, and every other phase
 * shares one scrolling, rounded column that picks a per-phase panel. Callbacks are passed through
 * unchanged, so all game-state changes stay with the caller. Both branches carry the same test
 * tag, so UI tests find the panel whatever phase is showing.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

/**
 * Every parameter from paused onward has a default, so a caller may pass only the game, selection,
 * timer and speech callbacks; defaulted callbacks do nothing when invoked.
 */
@Composable
fun AndroidJudgeCenter(
    game: SportsMafiaGameSnapshot,
    selected: SportsMafiaPlayerSnapshot?,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    onNextSpeech: () -> Unit,
    onPreviousSpeech: () -> Unit,
    paused: Boolean = false,
    onPause: () -> Unit = {},
    onResetTimer: () -> Unit = {},
    onToggleAlive: (String) -> Unit = {},
    onProtocolNotes: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    wideTablet: Boolean = false,
    timerState: AndroidJudgeTimerState? = null,
) {
    // This branch uses tighter padding and no verticalScroll, so the day console is not scrollable
    // at this level.
    if (game.currentPhase == SportsMafiaPhase.DayDiscussion) {
        AndroidJudgeDayConsole(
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
            timerState = timerState,
            modifier = modifier
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xF50E121A))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(28.dp))
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .testTag("judge_control_panel"),
        )
        // The return is required: the column's when has no DayDiscussion case, so without it the
        // generic else branch would also be composed below the console.
        return
    }
    // Modifiers apply in order: clip comes before background so the fill takes the rounded shape,
    // and the padding comes after verticalScroll, so it sits inside the scrolled content.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xF50E121A))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(28.dp))
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("judge_control_panel"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (game.currentPhase) {
            SportsMafiaPhase.RoleAssignment -> AndroidJudgeRolePanel(game = game, onAction = onAction)
            SportsMafiaPhase.Night -> AndroidJudgeNightPanel(game = game, onAction = onAction, wideTablet = wideTablet)
            // Voting adds no panel, so the column holds at most the winning-team line below.
            SportsMafiaPhase.Voting -> Unit
            SportsMafiaPhase.ProtocolPhase -> AndroidJudgeProtocolPanel(
                game = game,
                timerSeconds = timerSeconds,
                onAction = onAction,
                onProtocolNotes = onProtocolNotes,
                timerState = timerState,
            )
            SportsMafiaPhase.Result -> AndroidJudgeResultPanel(game)
            // These three phases share one timer panel.
            SportsMafiaPhase.MafiaTalk,
            SportsMafiaPhase.FreeSeating,
            SportsMafiaPhase.Agreement -> AndroidJudgePhaseTimerPanel(
                game = game,
                timerSeconds = timerSeconds,
                onAction = onAction,
                timerState = timerState,
            )
            else -> {
                // Any phase not listed above falls back to a generic title from phaseTitle plus
                // the action panel.
                Text(phaseTitle(game.currentPhase), modifier = Modifier.testTag("judge_phase"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                JudgeActionPanel(game = game, onAction = onAction)
            }
        }
        // In the Result phase the winner line is not shown here; in other phases it appears only
        // when winningTeam is non-null.
        if (game.currentPhase != SportsMafiaPhase.Result) {
            game.winningTeam?.let { team ->
                Text(winningTeamTitle(team), color = Color(0xFFFFCA38), fontWeight = FontWeight.Black)
            }
        }
    }
}
