/*
 * The centre panel of the protocol phase: the leaving player, the timer, the best-move seats picked
 * on the ring, the protocol note for that player and the stage's buttons from JudgeActionPanel.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameSnapshot

@Composable
fun AndroidJudgeProtocolPanel(
    game: SportsMafiaGameSnapshot,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    onProtocolNotes: (String) -> Unit,
    timerState: AndroidJudgeTimerState? = null,
) {
    val speaker = game.players.firstOrNull { it.id == game.finalSpeechPlayerId }
    val stage = protocolStage(game)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            speaker?.let { "${phaseTitle(game.currentPhase)} · №${it.seatNumber} ${it.name}" } ?: phaseTitle(game.currentPhase),
            modifier = Modifier.testTag("judge_phase"),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        AndroidJudgeTimerReadout(fallbackSeconds = timerSeconds, state = timerState, fontSize = 42.sp)
        // The seats themselves are tapped on the player ring while the 20-second pick runs.
        if (stage == ProtocolStage.BestMovePick || stage == ProtocolStage.LeavingMinute) {
            val seats = game.bestMoveSeatNumbers.orEmpty()
            Text(
                if (seats.isEmpty()) "Лучший ход: выберите места на круге" else "Лучший ход: ${seats.joinToString(" / ") { "№$it" }}",
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 13.sp,
            )
        }
        // The note belongs to the leaving player and is saved with every change.
        if (speaker != null && (stage == ProtocolStage.LeavingMinute || stage == ProtocolStage.ProtocolEntry)) {
            OutlinedTextField(
                value = game.finalSpeechNotesByPlayerId?.get(speaker.id).orEmpty(),
                onValueChange = onProtocolNotes,
                modifier = Modifier.fillMaxWidth().testTag("judge_protocol_notes"),
                label = { Text("Протокол") },
            )
        }
        JudgeActionPanel(game = game, onAction = onAction)
    }
}
