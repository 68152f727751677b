/*
 * Shows a player's small and big technical fouls as short gold monospace markers, such as "м2" and
 * "б1". Null or negative counts become 0, and a marker appears only when its count is above 0.
 * Each marker carries a full spoken description and a seat-keyed test tag.
 */
package app.velvilin.android.game

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinGold
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeSeatTechnicalMarkers(player: SportsMafiaPlayerSnapshot, scale: Float) {
    // Null becomes 0, and coerceAtLeast turns a negative count such as -2 into 0.
    val small = (player.smallTechnicalFouls.takeIf { it != null } ?: 0).coerceAtLeast(0)
    val big = (player.bigTechnicalFouls.takeIf { it != null } ?: 0).coerceAtLeast(0)
    // When both counts are 0 the function returns early and emits nothing.
    if (small == 0 && big == 0) return
    if (small > 0) {
        // The visible text is a one-letter prefix plus the count. The description spells out the
        // full phrase for screen readers.
        TechnicalMarker(
            text = "м$small",
            description = "Малый технический фол: $small",
            tag = "judge.seat.small_technical_${player.seatNumber}",
            scale = scale,
        )
    }
    if (big > 0) {
        TechnicalMarker(
            text = "б$big",
            description = "Большой технический фол: $big",
            tag = "judge.seat.big_technical_${player.seatNumber}",
            scale = scale,
        )
    }
}

@Composable
private fun TechnicalMarker(text: String, description: String, tag: String, scale: Float) {
    // The semantics block replaces what accessibility services announce with `description`. At
    // scale 1 the text is 8.sp, with a 10.sp line height.
    Text(
        text = text,
        modifier = Modifier
            .semantics { contentDescription = description }
            .testTag(tag),
        color = velviLinGold,
        fontSize = (8 * scale).sp,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace,
        lineHeight = (10 * scale).sp,
        maxLines = 1,
    )
}
