/*
 * Draws a floating, rounded, translucent bar above the navigation-bar inset, with one button for
 * each entry of AndroidAppTab.iosOrder. The bar keeps no selection state of its own. A tap only
 * calls onSelect with that entry. The caller owns the current tab and must pass the new value back
 * in before the highlight moves. Each button marks itself selected by comparing its entry with
 * tab.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun AndroidAppTabBar(
    tab: AndroidAppTab,
    onSelect: (AndroidAppTab) -> Unit,
) {
    // One shape is shared by clip and border, so the fill and the 1dp outline follow the same 32dp
    // corners.
    val shape = RoundedCornerShape(32.dp)
    // Modifier order matters here. The inset and outer padding come before clip, so the 74dp pill
    // sits inside the system inset with 16dp side margins. The two backgrounds stack an 84%-opaque
    // surface under a faint white-to-clear sheen. The last padding keeps the buttons 8dp and 10dp
    // inside the outline.
    Row(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .height(74.dp)
            .clip(shape)
            .background(velviLinSurface.copy(alpha = 0.84f))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.06f), Color.Transparent),
                ),
            )
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .testTag("tab_bar"),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every button gets weight 1f, so with N entries each takes an equal 1/N of the inner
        // width. That leaves no free space for SpaceEvenly to spread.
        AndroidAppTab.iosOrder.forEach { item ->
            AndroidAppTabButton(
                item = item,
                selected = tab == item,
                modifier = Modifier.weight(1f),
                onClick = { onSelect(item) },
            )
        }
    }
}
