/*
 * Draws a player's fouls for the judge as two rows of markers: blue circles for regular fouls and
 * gold diamonds for technical ones. Null counts are read as zero and negatives clamp to zero. The
 * column carries one merged spoken description of both counts, while each marker row clears its
 * own semantics so screen readers do not also announce the individual shapes.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.VelviLinBlue
import app.velvilin.android.ui.VelviLinGold
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeFoulMarkers(
    player: SportsMafiaPlayerSnapshot,
    modifier: Modifier = Modifier,
) {
    // A null foul count is treated as zero, and a negative count is clamped, so the marker rows
    // never receive a value below zero.
    val regularFouls = (player.fouls ?: 0).coerceAtLeast(0)
    // Small and big technical fouls share one row; for example, 1 small plus 1 big gives 2, which
    // fills both gold slots.
    val technicalFouls =
        ((player.smallTechnicalFouls ?: 0) + (player.bigTechnicalFouls ?: 0)).coerceAtLeast(0)
    // Keyed on both counts, so the lambda is rebuilt only when a count changes.
    val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(regularFouls, technicalFouls) {
        {
            contentDescription = "Обычные фолы: $regularFouls; технические фолы: $technicalFouls"
        }
    }

    // The seat number in the test tag lets each seat's markers be found separately.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = true, properties = semanticsProperties)
            .testTag("judge_foul_markers_${player.seatNumber}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only four slots are drawn, so a count above four still shows four filled markers, while
        // the description states the full number.
        FoulMarkerGroup(
            count = regularFouls,
            color = VelviLinBlue,
            slots = 4,
            diamond = false,
        )
        FoulMarkerGroup(
            count = technicalFouls,
            color = VelviLinGold,
            slots = 2,
            diamond = true,
        )
    }
}

@Composable
private fun FoulMarkerGroup(
    count: Int,
    color: Color,
    slots: Int,
    diamond: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Markers are decorative; the enclosing column carries the description.
        Row(
            modifier = Modifier.clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Slots with an index below the count are filled. With count 3 and 4 slots, indices 0
            // to 2 are solid and index 3 is a transparent outline whose border is at 62% alpha.
            repeat(slots) { index ->
                val filled = index < count
                val shape = if (diamond) RoundedCornerShape(1.dp) else CircleShape
                // A diamond is a square with slightly rounded corners turned 45 degrees.
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .graphicsLayer(rotationZ = if (diamond) 45f else 0f)
                        .background(if (filled) color else Color.Transparent, shape)
                        .border(
                            1.dp,
                            color.copy(alpha = if (filled) 1f else 0.62f),
                            shape,
                        ),
                )
            }
        }
    }
}
