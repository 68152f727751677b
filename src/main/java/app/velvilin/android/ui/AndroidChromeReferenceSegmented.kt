/*
 * Draws a segmented control with one selectable tab per item, laid out in a rounded translucent
 * row. The entry equal to `selected` is highlighted, and clicks are reported through `onSelect`.
 * Callers supply each item's label and test tag. The control keeps no selection of its own, so the
 * highlight moves only when the caller passes a new `selected` value.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Selection is matched with `==`, so if `items` holds duplicate equal entries, all of them are
 * highlighted together.
 */
@Composable
internal fun <T> VelviLinReferenceSegmented(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    title: (T) -> String,
    testTag: (T) -> String,
    modifier: Modifier = Modifier,
) {
    // The check uses a strict comparison: a font scale of 1.3 switches to scrolling, while exactly
    // 1.2 keeps the fitted layout. The value is re-read from `LocalDensity` on recomposition.
    val density = LocalDensity.current
    // With large font scales the segments get a minimum width and the row scrolls horizontally.
    val largeFontScale = density.fontScale > 1.2f

    // `selectableGroup` marks the segments as one set for accessibility, so each tab is announced
    // as part of the group.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (largeFontScale) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(3.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { item ->
            val isSelected = item == selected
            // At normal scales, `weight(1f)` splits the width equally, so three items each get a
            // third of the row minus spacing. At large scales, each segment is at least 104dp wide
            // and the row may overflow into the scroll area.
            val weightModifier = if (largeFontScale) Modifier.widthIn(min = 104.dp) else Modifier.weight(1f)

            // The 48dp minimum height keeps a usable touch target. `Role.Tab` together with the
            // selected state lets accessibility announce the current segment.
            Box(
                modifier = Modifier
                    .then(weightModifier)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Color.White.copy(alpha = 0.16f) else Color.Transparent)
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(item) },
                    )
                    .testTag(testTag(item))
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // `maxLines = 1` keeps labels on one line, so a long title in a narrow weighted
                // segment is cut off rather than wrapped.
                Text(
                    text = title(item),
                    maxLines = 1,
                    style = VelviLinReferenceType.systemCaption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
