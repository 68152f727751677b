/*
 * Draws the judge's voting-screen chrome as stateless Compose pieces: a header with close, title
 * and remaining-count rows, a confirm footer, a per-seat foul strip and a floating reopen button.
 * None of these functions keeps state. Every value comes in as a parameter and every tap goes out
 * through a callback, so the caller owns vote progress and decides when confirming is allowed.
 * Test tags under the judge.voting prefix identify each control for UI tests.
 */
package app.velvilin.android.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.R
import app.velvilin.android.ui.VelviLinBlue
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
internal fun AndroidJudgeVotingHeader(
    isRevote: Boolean,
    left: Int,
    alive: Int,
    onClose: () -> Unit,
    onEdit: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
            // The close icon has a null content description, so it is treated as decorative inside
            // the button.
            TextButton(onClose, Modifier.testTag("judge.voting.close")) {
                Image(painterResource(R.drawable.ic_judge_close), null, Modifier.size(34.dp))
            }
            // The title switches on isRevote, and its weight(1f) takes all leftover width, which
            // pins the counter to the right edge.
            Text(if (isRevote) "Переголосование" else "Голосование", Modifier.weight(1f), Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // The counter turns VelviLinBlue only when left is exactly 0. For example, "0 / 7"
            // is blue and "1 / 7" is white.
            Text("$left / $alive", Modifier.testTag("judge.voting.remaining"), if (left == 0) VelviLinBlue else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.055f)).padding(start = 10.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Осталось $left из $alive", Modifier.weight(1f), Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.width(1.dp).height(25.dp).background(Color.White.copy(alpha = 0.18f)))
            // Because clickable comes before padding, the padded area around the text also
            // responds to taps, which gives a larger touch target.
            Text("Изменить", Modifier.clickable(onClick = onEdit).padding(horizontal = 12.dp, vertical = 8.dp).testTag("judge.voting.nominees.add"),
                VelviLinBlue, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun AndroidJudgeVotingFooter(canConfirm: Boolean, onConfirm: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.Center) {
        // When canConfirm is false the background fades to 0.3 alpha, and clickable(enabled =
        // canConfirm) ignores taps, so the button is truly disabled, not just dimmed.
        Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(16.dp))
            .background(VelviLinBlue.copy(alpha = if (canConfirm) 0.94f else 0.3f))
            .clickable(enabled = canConfirm, onClick = onConfirm)
            .testTag("judge.voting.confirm"), contentAlignment = Alignment.Center) {
            Text("Подтвердить", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun AndroidJudgeVotingFoulRoster(players: List<SportsMafiaPlayerSnapshot>) {
    // Only living players are shown, in seat order. Each column gets weight(1f), so the row's
    // width is split evenly. With 8 alive players, each column gets an eighth of the row minus the
    // 3.dp gaps.
    val alive = players.filter(SportsMafiaPlayerSnapshot::isAlive).sortedBy { it.seatNumber }
    Row(Modifier.fillMaxWidth().testTag("judge.voting.fouls"), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        alive.forEach { player ->
            val fouls = (player.fouls ?: 0).coerceAtLeast(0)
            val technical = ((player.smallTechnicalFouls ?: 0) + (player.bigTechnicalFouls ?: 0)).coerceAtLeast(0)
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp)).background(Color.White.copy(alpha = 0.045f))
                    .padding(vertical = 2.dp)
                    .semantics(mergeDescendants = true) { contentDescription = "№${player.seatNumber}; обычные фолы: $fouls; технические фолы: $technical" }
                    .testTag("judge.voting.fouls.${player.seatNumber}"),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                Text(player.seatNumber.toString(), color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                // The markers receive the whole player snapshot, not the clamped counts computed
                // above.
                AndroidJudgeFoulMarkers(player)
            }
        }
    }
}

@Composable
internal fun AndroidJudgeVotingReopenControl(onClick: () -> Unit) {
    // The control fills the screen and sits at the bottom center, raised 76.dp above the bottom
    // edge so that it floats over the content.
    Box(Modifier.fillMaxSize().padding(bottom = 76.dp), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.clip(RoundedCornerShape(18.dp)).background(Color(0xFF0F152B)).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            TextButton(onClick, Modifier.testTag("judge.voting.reopen")) {
                Image(
                    painterResource(R.drawable.ic_judge_voting_reopen),
                    "Открыть голосование",
                    Modifier.size(36.dp)
                )
            }
        }
    }
}
