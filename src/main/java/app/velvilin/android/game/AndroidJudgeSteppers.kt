/*
 * Draws a small labeled counter: a muted one-line title above a rounded translucent pill holding a
 * minus glyph, the current number and a plus glyph. Nothing here keeps or changes the count; taps
 * only call the caller's callbacks, so the caller must update its own state and pass the new value
 * back in.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * No bounds are checked, so any limits on the count must be enforced inside onMinus and onPlus.
 */
@Composable
internal fun CompactJudgeStepper(
    title: String,
    value: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
    plusTag: String = "",
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The clip comes before the background so the translucent fill takes the rounded pill
        // shape.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White.copy(alpha = 0.14f))
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the plus glyph receives a test tag; the minus glyph always goes untagged.
            StepperGlyph("−", onMinus)
            // The 14dp minimum width keeps a one-digit count from narrowing the pill, while longer
            // numbers still widen it.
            Text(
                value.toString(),
                modifier = Modifier
                    .widthIn(min = 14.dp)
                    .padding(horizontal = 4.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            StepperGlyph("+", onPlus, tag = plusTag)
        }
    }
}

@Composable
private fun StepperGlyph(
    label: String,
    onClick: () -> Unit,
    tag: String = "",
) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 6.dp),
        color = Color.White.copy(alpha = 0.86f),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
