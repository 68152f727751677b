/*
 * Shows a centered result block for a game snapshot: a bold heading, and, once the snapshot has a
 * winning team, that team's title from winningTeamTitle plus two pills with counts of living
 * players per side. Both counts are taken from alive players only, before the winner check, and
 * each pill is drawn by ResultPill.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaRole

@Composable
fun AndroidJudgeResultPanel(game: SportsMafiaGameSnapshot) {
    // Dead players are excluded, so the pills show who is still in the game rather than each
    // team's full roster.
    val alive = game.players.filter { it.isAlive }
    // Sheriff counts with Civilian, so living Civilian, Sheriff and Don give 2 here and 1 for
    // mafia; a role outside these four is counted in neither.
    val civilians = alive.count {
        it.role == SportsMafiaRole.Civilian || it.role == SportsMafiaRole.Sheriff
    }
    val mafia = alive.count {
        it.role == SportsMafiaRole.Mafia || it.role == SportsMafiaRole.Don
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Итог",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // Without a winner only the heading is shown.
        val team = game.winningTeam ?: return
        Text(
            text = winningTeamTitle(team),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The civilian side's count goes under the heading Красные.
            ResultPill(title = "Красные", value = civilians)
            ResultPill(title = "Мафия", value = mafia)
        }
    }
}

/**
 * Draws a rounded, translucent white pill with a dim small title above a large bold number.
 */
@Composable
private fun ResultPill(title: String, value: Int) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.14f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(text = title, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        Text(
            text = value.toString(),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
