/*
 * Renders one tab slot: a 54dp-high tappable box with a centred icon. When the slot is selected, a
 * glowing violet circle is drawn behind the icon. Selection is passed in rather than kept here,
 * and a tap only calls onClick. The look therefore changes only when the parent recomposes with a
 * new selected value.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun AndroidAppTabButton(
    item: AndroidAppTab,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // remember keeps one interaction source across recompositions. Passing it with indication =
    // null removes the ripple while the box stays clickable.
    val source = remember { MutableInteractionSource() }
    // The caller's modifier comes first, so the parent's weight sets the slot width. A 54dp height
    // exactly fills the bar's 74dp minus 2 × 10dp of vertical padding. The item's testTag lets
    // tests find each tab.
    Box(
        modifier = modifier
            .height(54.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .testTag(item.testTag),
        contentAlignment = Alignment.Center,
    ) {
        // The circle is emitted before the icon, so it draws underneath it. Unselected slots emit
        // nothing here.
        if (selected) {
            // shadow is applied before clip, so the 12dp violet glow spreads outside the 48dp
            // circle instead of being cut off by it.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        ambientColor = velviLinViolet.copy(alpha = 0.24f),
                        spotColor = velviLinViolet.copy(alpha = 0.24f),
                    )
                    .clip(CircleShape)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.16f),
                                velviLinViolet.copy(alpha = 0.32f),
                            ),
                        ),
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape),
            )
        }
        // The item's title serves as the accessibility label. Unselected icons are dimmed to 62%
        // white.
        Icon(
            imageVector = item.icon,
            contentDescription = item.title,
            modifier = Modifier.size(21.dp),
            tint = if (selected) Color.White else Color.White.copy(alpha = 0.62f),
        )
    }
}
