/*
 * Draws a rounded, tappable selection pill whose look follows the `selected` flag. Four animated
 * values share the same 160 ms ease and feed a stack of layers inside one Box: a fixed translucent
 * white gradient, a blue-to-violet gradient faded in on top, a border ring, then the one-line
 * title. The outer modifier chain sizes the pill, adds the shadow, clips it and makes it clickable
 * as a whole.
 */
package app.velvilin.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * With the 40 dp height, a 20 dp radius gives fully round ends; shadow, clip and border all reuse
 * it so their edges line up.
 */
private val Pill = RoundedCornerShape(20.dp)

@Composable
fun VelviLinPill(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
    enabled: Boolean = true,
) {
    val shape = Pill
    // Runs from 0 to 1 and becomes the alpha of the coloured layer, so at 0.5 the blue-violet
    // gradient is half opaque over the base.
    val selectionProgress by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "pillSelectionProgress",
    )
    // Unlike the colours, this also depends on `enabled`, so a selected but disabled pill animates
    // its glow down to 0 dp.
    val selectionShadow by animateDpAsState(
        targetValue = if (selected && enabled) 12.dp else 0.dp,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "pillSelectionShadow",
    )
    val selectionBorder by animateColorAsState(
        targetValue = if (selected) Color.White.copy(alpha = 0.22f) else VelviLinCardStroke,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "pillSelectionBorder",
    )
    val selectionText by animateColorAsState(
        targetValue = if (selected) Color.White else VelviLinMuted,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "pillSelectionText",
    )

    // The caller's modifier comes first, so its padding stays outside the pill. Shadow precedes
    // clip so it is not clipped away, and clickable follows clip so the ripple stays rounded.
    Box(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .height(40.dp)
            .defaultMinSize(minWidth = 48.dp)
            .shadow(
                elevation = selectionShadow,
                shape = shape,
                ambientColor = VelviLinViolet.copy(alpha = 0.28f),
                spotColor = VelviLinViolet.copy(alpha = 0.28f),
            )
            .clip(shape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // Reports selection to accessibility services as state, not only through colour.
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        // Base gradient, then the selected gradient faded in by the selection progress.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.08f),
                            Color.White.copy(alpha = 0.04f),
                        )
                    )
                )
        )
        // Fading through graphicsLayer alpha leaves the gradient itself unchanged; at progress 0
        // the layer is fully transparent.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = selectionProgress }
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            VelviLinBlue,
                            VelviLinViolet,
                        )
                    )
                )
        )
        // The ring is its own top layer, so it stays visible over both gradients.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(1.dp, selectionBorder, shape)
        )
        // A single line keeps the text within the fixed 40 dp height.
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = selectionText,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
