/*
 * The app's shared controls: filled and outlined buttons in two sizes, inline text actions, an
 * inline navigation bar, a row of selection pills, the reference-style registration and icon
 * buttons, and named glyphs. All are plain Material 3 components in the VelviLin colours.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Label of the dismiss action in dialogs. */
const val velviLinActionClose = "Закрыть"

/**
 * Corners for the two full-size buttons; the compact ones use the 12 dp shape below.
 */
private val ButtonShape = RoundedCornerShape(16.dp)
private val CompactButtonShape = RoundedCornerShape(12.dp)
/**
 * Tighter than Material's default button padding, to suit the 36 dp minimum height of the compact
 * buttons.
 */
private val CompactPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)

/** The theme's text styles carry their own colour, so labels take the button's content colour explicitly. */
@Composable
private fun ButtonLabel(text: String, compact: Boolean = false) = Text(
    text,
    color = LocalContentColor.current,
    textAlign = TextAlign.Center,
    style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
)

/**
 * Filled colours shared by the primary, compact primary and registration buttons: white on blue,
 * and muted at 60% alpha on the raised surface when disabled.
 */
@Composable
private fun primaryColors() = ButtonDefaults.buttonColors(
    containerColor = velviLinBlue,
    contentColor = Color.White,
    disabledContainerColor = velviLinSurfaceRaised,
    disabledContentColor = velviLinMuted.copy(alpha = 0.6f),
)

/**
 * Outlined colours for both secondary buttons; the 1 dp stroke is passed separately at each call.
 */
@Composable
private fun secondaryColors() = ButtonDefaults.outlinedButtonColors(
    containerColor = velviLinSurfaceRaised,
    contentColor = velviLinText,
    disabledContainerColor = velviLinSurface,
    disabledContentColor = velviLinMuted.copy(alpha = 0.6f),
)

@Composable
fun VelviLinPrimaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Arguments follow Button's order (onClick, modifier, enabled, shape, colors). heightIn adds a
    // 48 dp minimum to the caller's modifier, so a longer label can grow the button but it never
    // shrinks below that.
    Button(onClick, modifier.heightIn(min = 48.dp), enabled, ButtonShape, primaryColors()) { ButtonLabel(title) }
}

@Composable
fun VelviLinSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick, modifier.heightIn(min = 48.dp), enabled, ButtonShape, secondaryColors(), border = BorderStroke(1.dp, velviLinCardStroke)) {
        ButtonLabel(text)
    }
}

/**
 * Same colours as the primary button, with a 36 dp minimum, 12 dp corners, the compact padding and
 * the smaller label style.
 */
@Composable
fun VelviLinCompactPrimaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick, modifier.heightIn(min = 36.dp), enabled, CompactButtonShape, primaryColors(), contentPadding = CompactPadding) {
        ButtonLabel(title, compact = true)
    }
}

@Composable
fun VelviLinCompactSecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick, modifier.heightIn(min = 36.dp), enabled, CompactButtonShape, secondaryColors(),
        border = BorderStroke(1.dp, velviLinCardStroke), contentPadding = CompactPadding,
    ) { ButtonLabel(label, compact = true) }
}

/** A borderless text action; prominent ones use the larger label style. */
@Composable
fun VelviLinInlineAction(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, prominent: Boolean = false) {
    // Only content colours are set, so the container keeps TextButton's transparent default;
    // disabled text fades to 50% alpha, not the buttons' 60%.
    TextButton(onClick, modifier, enabled, colors = ButtonDefaults.textButtonColors(contentColor = velviLinBlue, disabledContentColor = velviLinMuted.copy(alpha = 0.5f))) {
        // Reading LocalContentColor makes the text follow the enabled or disabled colour set
        // above.
        Text(title, color = LocalContentColor.current, style = if (prominent) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodyMedium)
    }
}

/** A one-line bar: optional leading control, the title in the middle, optional trailing control. */
@Composable
fun VelviLinInlineNavigation(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
        leading?.invoke()
        // weight(1f) gives the title the space between the two slots, and it is centred within
        // that space. Example: a 48 dp leading control with no trailing one shifts the title's
        // centre 24 dp right of the bar's centre.
        Text(title, Modifier.weight(1f), maxLines = 1, textAlign = TextAlign.Center, style = VelviLinReferenceType.inlineNavigationTitle, color = velviLinText)
        trailing?.invoke()
    }
}

/** One pill per item; scrollable rows keep each pill's own width, others share the row equally. */
@Composable
fun <T> VelviLinPills(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    tag: (T) -> String,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
) {
    // In a scrolling row the pills keep their own widths; only the non-scrolling row gives each
    // pill weight(1f), splitting the width equally.
    Row(
        modifier.fillMaxWidth().then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A pill is selected when item == selected, so equals decides. Example: three pills in a
        // non-scrolling row of width W, with two 8 dp gaps, are each (W − 16) / 3 wide.
        items.forEach { item ->
            VelviLinPill(label(item), item == selected, { onSelect(item) }, Modifier.testTag(tag(item)).then(if (scrollable) Modifier else Modifier.weight(1f)))
        }
    }
}

@Composable
fun VelviLinReferenceRegistrationButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // A 50 dp minimum height and 14 dp corners, with the primary colours.
    Button(onClick, modifier.heightIn(min = 50.dp), enabled, RoundedCornerShape(14.dp), primaryColors()) {
        // The icon and its 8 dp gap are added only when an icon is given; otherwise the label
        // stands alone.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        ButtonLabel(text)
    }
}

/** An icon of `size` whose tappable area reaches `touchSize` beyond it on every side. */
@Composable
fun VelviLinReferenceIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    size: Dp = 24.dp,
    touchSize: Dp = 12.dp,
) {
    // The button's side is size + 2 × touchSize: with the defaults, 24 + 2 × 12 = 48 dp, with the
    // icon centred inside.
    IconButton(onClick, modifier.size(size + touchSize * 2)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size), tint = tint)
    }
}

/**
 * Each symbol pairs an icon with the description read to accessibility services; Close reuses the
 * dialog dismiss label.
 */
enum class VelviLinSymbol(val icon: ImageVector, val description: String) {
    Close(Icons.Default.Close, velviLinActionClose),
}

@Composable
fun VelviLinSymbolGlyph(symbol: VelviLinSymbol, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    // Unlike the other icons in this file, the glyph carries a content description, taken from its
    // symbol.
    Icon(symbol.icon, contentDescription = symbol.description, modifier = modifier, tint = color)
}
