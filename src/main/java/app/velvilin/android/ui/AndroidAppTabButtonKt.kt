/*
 * Draws one bottom-bar tab as a 54dp clickable box with an icon over a circular highlight. Two 160
 * ms animations follow the selected flag: a progress value moves between 0 and 1, and the icon
 * tint moves between 62% white and full white. The progress becomes the highlight's alpha, so the
 * circle fades in and out instead of appearing at once. The box also reports its selected state to
 * accessibility services and carries the tab's test tag for UI tests.
 */
@file:JvmName("AndroidAppTabButtonKt")

package app.velvilin.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun AndroidAppTabButton(item: AndroidAppTab, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Progress runs from 0 to 1, so halfway through a selection the highlight circle is drawn at
    // alpha 0.5.
    val selection by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "tabSelectionProgress"
    )
    val iconColor by animateColorAsState(
        targetValue = if (selected) Color.White else Color.White.copy(alpha = 0.62f),
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "tabSelectionIcon"
    )
    // The interaction source is remembered so it survives recomposition. Clicks pass indication =
    // null, so no ripple is drawn and the animated circle is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(54.dp)
            .clickable(interaction, indication = null, onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(item.testTag),
        contentAlignment = Alignment.Center
    ) {
        // Highlight circle fades in with the selection progress.
        Box(
            Modifier.size(48.dp).graphicsLayer { alpha = selection }
                .shadow(12.dp, CircleShape, ambientColor = VelviLinViolet.copy(alpha = 0.24f), spotColor = VelviLinViolet.copy(alpha = 0.24f))
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.16f), VelviLinViolet.copy(alpha = 0.32f))))
                .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
        )
        // The tab title is the content description, so screen readers announce the tab even though
        // no text is drawn.
        Icon(item.icon, contentDescription = item.title, modifier = Modifier.size(21.dp), tint = iconColor)
    }
}
