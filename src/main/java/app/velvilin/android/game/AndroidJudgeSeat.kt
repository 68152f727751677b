/*
 * Draws one player's seat for the judge's table: a round, numbered medallion plus a label block,
 * stacked or side by side. AndroidJudgeSeat builds one shared interaction modifier and then picks
 * either a Row for tablet side seats or a centered Column, reusing the same medallion and labels
 * in each. JudgeSeatMedallion sizes everything from scale and shows state in its ring, where
 * speaking outranks selected, which outranks the plain border. The role badge is laid over a top
 * corner only when roleVisible is set, and mirror flips which side both the labels and the badge
 * sit on.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeSeat(
    player: SportsMafiaPlayerSnapshot,
    speaking: Boolean,
    selected: Boolean,
    roleVisible: Boolean,
    scale: Float,
    onSelect: () -> Unit,
    onAddFoul: () -> Unit = {},
    modifier: Modifier = Modifier,
    tabletSide: Boolean = false,
    mirror: Boolean = false,
) {
    // The caller's modifier is extended rather than replaced, so its own hints come first. With a
    // null indication there is no ripple. A tap selects the seat and a long press adds a foul.
    // Players who are out are dimmed to 0.48 alpha but stay clickable.
    val interaction = modifier
        .combinedClickable(
            interactionSource = null,
            indication = null,
            onLongClick = onAddFoul,
            onClick = onSelect,
        )
        .alpha(if (player.isAlive) 1f else 0.48f)
        .testTag(AndroidUiTags.playerCard(player.seatNumber))
    if (tabletSide) {
        // Side layout: medallion next to the labels; mirror puts the labels first.
        Row(
            modifier = interaction,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In mirrored seats the labels come first and use End alignment, so the text sits
            // against the medallion on the right. Because the labels take weight(1f), the
            // medallion keeps its natural size at the edge of the row.
            if (mirror) {
                AndroidJudgeSeatLabels(
                    player = player,
                    speaking = speaking,
                    scale = scale,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    horizontalAlignment = Alignment.End,
                )
                JudgeSeatMedallion(
                    player = player, speaking = speaking, selected = selected,
                    roleVisible = roleVisible, scale = scale, mirror = mirror,
                )
            } else {
                JudgeSeatMedallion(
                    player = player, speaking = speaking, selected = selected,
                    roleVisible = roleVisible, scale = scale, mirror = mirror,
                )
                AndroidJudgeSeatLabels(
                    player = player,
                    speaking = speaking,
                    scale = scale,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Start,
                    horizontalAlignment = Alignment.Start,
                )
            }
        }
        // Without this return the Column below would also be emitted, and the seat would be drawn
        // twice.
        return
    }
    // The gap scales with the seat, so scale 1.5 gives a 3dp gap. The centered layout has no side,
    // so it always passes mirror = false.
    Column(
        modifier = interaction,
        verticalArrangement = Arrangement.spacedBy(2.dp * scale),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        JudgeSeatMedallion(
            player = player, speaking = speaking, selected = selected,
            roleVisible = roleVisible, scale = scale, mirror = false,
        )
        AndroidJudgeSeatLabels(
            player = player,
            speaking = speaking,
            scale = scale,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        )
    }
}

@Composable
private fun JudgeSeatMedallion(
    player: SportsMafiaPlayerSnapshot,
    speaking: Boolean,
    selected: Boolean,
    roleVisible: Boolean,
    scale: Float,
    mirror: Boolean,
) {
    // At scale 1 the medallion is 54dp; at scale 0.8 it is 43.2dp.
    val medallionSize = (54f * scale).dp
    val avatarColor = if (speaking) velviLinBlue else Color.White.copy(alpha = 0.46f)
    Box(
        modifier = Modifier.testTag("judge.seat.medallion_${player.seatNumber}"),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The shadow comes before clip, so the 18*scale glow for a
        // speaker spreads outside the circle. Clip comes before background, so the gradient stays
        // round. Border width is 5*scale dp while speaking, a fixed 2dp when selected, and 1dp
        // otherwise.
        Box(
            modifier = Modifier
                .size(medallionSize)
                .shadow(
                    elevation = if (speaking) (scale * 18f).dp else 0.dp,
                    shape = CircleShape,
                    ambientColor = velviLinBlue.copy(alpha = 0.55f),
                    spotColor = velviLinBlue.copy(alpha = 0.55f),
                )
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(avatarColor.copy(alpha = 0.34f), avatarColor.copy(alpha = 0.14f)),
                    ),
                )
                .border(
                    width = if (speaking) (5f * scale).dp else if (selected) 2.dp else 1.dp,
                    color = if (speaking) {
                        velviLinBlue
                    } else if (selected) {
                        // The selected colour applies only when the player is not also speaking.
                        Color(0xFF54D4C8)
                    } else {
                        Color.White.copy(alpha = 0.12f)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The inner ring is 12*scale dp smaller than the medallion. At scale 1 it is 42dp
            // inside 54dp, which leaves 6dp per side and clears the 5dp outer border.
            if (speaking) {
                // Inner ring marking the current speaker.
                Box(
                    modifier = Modifier
                        .size(medallionSize - (12f * scale).dp)
                        .border((2f * scale).dp, Color.White.copy(alpha = 0.96f), CircleShape),
                )
            }
            Text(
                text = player.seatNumber.toString(),
                color = Color.White,
                fontSize = (scale * 18f).sp,
                fontWeight = FontWeight.Black,
            )
        }
        // The badge is pinned to the top corner on the side facing away from the labels. It is
        // shifted 6*scale dp outward and 6*scale dp up, so it overhangs the rim. Its third
        // argument is scale * 22f.
        if (roleVisible) {
            AndroidJudgeRoleBadge(
                player.role,
                Modifier
                    .align(if (mirror) Alignment.TopEnd else Alignment.TopStart)
                    .offset(x = ((if (mirror) 6f else -6f) * scale).dp, y = (-6f * scale).dp)
                    .testTag("judge.seat.role_${player.seatNumber}"),
                (scale * 22f).dp,
            )
        }
    }
}
