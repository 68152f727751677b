/*
 * Shows a full-screen dimmed overlay with a rounded dark card listing every living player who has
 * at least one foul, ordered by seat number. Both the backdrop and the bottom button call
 * onDismiss. The list is rebuilt from the snapshot on each recomposition, so the overlay keeps no
 * state of its own.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeFoulAnnouncement(
    game: SportsMafiaGameSnapshot,
    onDismiss: () -> Unit,
) {
    // A null fouls count counts as zero, so those players are dropped. Eliminated players are
    // dropped even when they have fouls.
    val entries = game.players
        .filter { it.isAlive && (it.fouls ?: 0) > 0 }
        .sortedBy { it.seatNumber }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: the first padding sits outside the clip and background and
        // acts as a margin, while the second padding insets the content inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xFF050919))
                .padding(20.dp)
                .clickable(enabled = false) {},
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Объявить фолы", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // The round number is the game day minus one, with a null day read as 1. So day 3
            // shows 2, and a missing day shows 0.
            Text("Круг ${(game.gameDayNumber ?: 1) - 1}", color = Color.White.copy(alpha = 0.62f))
            // When no living player has fouls, a single message takes the place of the list.
            if (entries.isEmpty()) {
                Text("У живых игроков фолов нет", color = Color.White.copy(alpha = 0.82f))
            } else {
                entries.forEach { player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("№${player.seatNumber} ${player.name}", color = Color.White, fontWeight = FontWeight.Bold)
                        // The filter above guarantees that fouls is non-null and positive for
                        // every row shown.
                        Text("${player.fouls} фол.", color = Color.White.copy(alpha = 0.76f))
                    }
                }
            }
            // Calls the same onDismiss as the backdrop. Because clickable comes before padding,
            // the whole padded area responds to taps.
            Text(
                "Скрыть",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(velviLinBlue)
                    .clickable(onClick = onDismiss)
                    .padding(14.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
