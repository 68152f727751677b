/*
 * Draws one judge-table seat caption: the player's name on top and, below it, a row with foul dots
 * and technical-foul markers. The caller supplies the alignment and the `scale` factor, and all
 * sizes are derived from that factor. Whether the player is speaking changes only the name's
 * highlight and text opacity. Test tags include the seat number so each seat's parts can be found
 * on their own.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeSeatLabels(
    player: SportsMafiaPlayerSnapshot,
    speaking: Boolean,
    scale: Float,
    modifier: Modifier,
    textAlign: TextAlign,
    horizontalAlignment: Alignment.Horizontal,
) {
    // The vertical gap grows with `scale`, so scale 1.5 gives a 1.5.dp gap between the name and
    // the foul row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy((1f * scale).dp),
        horizontalAlignment = horizontalAlignment,
    ) {
        // A blank name shows "…", so the seat never renders an empty label. While the player
        // speaks, the name gets a blue pill behind it and fully opaque text. Otherwise the
        // background is transparent and the text is at 86% alpha. Font size and line height are
        // both 12 × scale, so scale 1.5 gives 18.sp, and overflow is cut to one ellipsized line.
        Text(
            text = player.name.ifBlank { "…" },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    color = Color.Transparent.takeIf { !speaking } ?: velviLinBlue.copy(alpha = .94f),
                )
                .padding(horizontal = 2.dp, vertical = (1f * scale).dp)
                .testTag("judge.seat.name_${player.seatNumber}"),
            color = Color.White.copy(alpha = if (speaking) 1f else .86f),
            fontSize = (12 * scale).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = textAlign,
            lineHeight = (12 * scale).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Seat 3 gets the tag "judge.seat.fouls_3", which covers both the dots and the markers.
        Row(
            modifier = Modifier.testTag("judge.seat.fouls_${player.seatNumber}"),
            horizontalArrangement = Arrangement.spacedBy((2 * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null foul count is passed as 0.
            AndroidJudgeAnimatedFoulDots(player.id, player.fouls.takeIf { it != null } ?: 0, scale)
            AndroidJudgeSeatTechnicalMarkers(player, scale)
        }
    }
}
