/*
 * Builds a rounded, themed card that lays out caller content in a column. The tone, selection and
 * prominence flags choose its shape, stroke, shadow, background layers, padding and spacing.
 * EmptyInfoCard reuses the card to show a title above muted body text.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun VelviLinCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    tone: VelviLinCardTone? = VelviLinCardTone.Raised,
    contentPadding: Dp? = null,
    spacing: Dp? = null,
    cornerRadius: Dp? = null,
    padding: Dp? = null,
    radius: Dp? = null,
    horizontalPadding: Dp? = null,
    verticalPadding: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An explicit cornerRadius (or radius) wins; otherwise highlighted cards get 28dp and others
    // 24dp. A null tone matches neither Ios nor IosEvent, so it is styled like Raised.
    val shape = RoundedCornerShape(cornerRadius ?: radius ?: if (highlighted) 28.dp else 24.dp)
    val isIos = tone == VelviLinCardTone.Ios
    val isIosEvent = tone == VelviLinCardTone.IosEvent
    // Selection is checked first, so a selected Ios or IosEvent card still gets the violet stroke
    // rather than its tone's stroke.
    val stroke = when {
        selected -> velviLinViolet.copy(alpha = 0.72f)
        isIos -> Color(0.35f, 0.39f, 0.58f, 0.28f)
        isIosEvent -> Color.White.copy(alpha = 0.13f)
        else -> velviLinCardStroke
    }
    // Text inside content inherits velviLinText unless it sets its own color.
    CompositionLocalProvider(LocalContentColor provides velviLinText) {
        // Order matters here. The shadow comes before clip, so it falls outside the rounded shape.
        // Backgrounds stack bottom to top, and IosEvent gets no shadow and a transparent base.
        // Clickable comes before padding, so the padded area is also tappable. The last padding
        // step only insets content. For example, an Ios card with no overrides gets 12dp padding,
        // while other tones get 18dp; contentPadding (or padding) replaces that, and
        // horizontalPadding / verticalPadding replace it on one axis.
        val inset = contentPadding ?: padding ?: if (isIos) 12.dp else 18.dp
        val cardModifier = modifier
            .fillMaxWidth()
            .shadow(elevation = if (isIosEvent) 0.dp else 18.dp, shape = shape, ambientColor = Color.Black.copy(alpha = 0.26f), spotColor = Color.Black.copy(alpha = 0.26f))
            .clip(shape)
            .background(if (isIosEvent) Color.Transparent else velviLinSurfaceRaised)
            .then(if (isIos) Modifier.background(Brush.linearGradient(listOf(velviLinSurfaceRaised.copy(alpha = 0.96f), velviLinSurface.copy(alpha = 0.98f)))) else Modifier)
            .background(Brush.linearGradient(listOf(Color.White.copy(alpha = if (isIosEvent) 0.105f else 0.09f), Color.White.copy(alpha = if (isIosEvent) 0.055f else 0.015f))))
            .border(width = if (selected) 1.25.dp else 1.dp, color = stroke, shape = shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = horizontalPadding ?: inset, vertical = verticalPadding ?: inset)

        // Spacing falls back to 8dp for Ios and 10dp otherwise.
        Column(
            modifier = cardModifier,
            verticalArrangement = Arrangement.spacedBy(spacing ?: if (isIos) 8.dp else 10.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

@Composable
fun EmptyInfoCard(
    title: String,
    body: String,
    tone: VelviLinCardTone? = VelviLinCardTone.Raised,
) {
    // The card is never clickable or selected here; only the tone is passed through.
    VelviLinCard(
        tone = tone,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
        )
        // The body takes onSurfaceVariant from the theme instead of the provided content color.
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
