/*
 * Renders the judge's phase panel: a bold phase title, a large timer readout and one button that
 * sends an AdvancePhase action. The button label depends on the current phase, but a click always
 * sends the same action through onAction.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

@Composable
fun AndroidJudgePhaseTimerPanel(
    game: SportsMafiaGameSnapshot,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    timerState: AndroidJudgeTimerState? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = phaseTitle(game.currentPhase), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // timerState may be null, its default, and is passed on unchanged.
        AndroidJudgeTimerReadout(
            fallbackSeconds = timerSeconds,
            state = timerState,
            fontSize = 42.sp,
        )
        // Only the label changes with the phase. Agreement and MafiaTalk have their own wording,
        // and every other phase falls back to the start-day label.
        val startLabel = when (game.currentPhase) {
            SportsMafiaPhase.Agreement -> "Свободная посадка"
            SportsMafiaPhase.MafiaTalk -> "Закончить договорку"
            else -> "Начать день"
        }
        PhaseButton(startLabel) { onAction(action(SportsMafiaGameActionKind.AdvancePhase)) }
    }
}
