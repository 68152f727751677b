/*
 * Chooses a layout for a window width and hosts screen content inside it, so wide windows get a
 * side navigation rail and every width gets centred, width-capped content. androidWindowLayout
 * buckets a width into three classes. AndroidAdaptiveAppFrame and AndroidStandalonePane read that
 * layout's caps and rail flag. The rail draws one selectable item per tab and reports taps through
 * onSelectTab without holding the selection itself. Separately, a composition local tells screens
 * whether a bottom tab bar is showing so they can reserve space for it.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so androidTabBarClearance gives 0dp unless a caller above provides true.
 */
val LocalAndroidTabBarVisible = compositionLocalOf { false }

/**
 * Returns the fixed 92dp that screens reserve for the tab bar while it is visible, and 0dp
 * otherwise.
 */
@Composable
fun androidTabBarClearance(): Dp = if (LocalAndroidTabBarVisible.current) 92.dp else 0.dp

// Width breakpoints: below 600dp is compact, below 840dp is medium, otherwise expanded.
fun androidWindowLayout(width: Dp): AndroidWindowLayout =
    when {
        // The comparison is strict, so 599dp is Compact and exactly 600dp falls through to Medium.
        width < 600.dp ->
            AndroidWindowLayout(
                widthClass = AndroidWindowWidthClass.Compact,
                usesNavigationRail = false,
                contentMaxWidth = 600.dp,
                standaloneMaxWidth = 600.dp,
            )
        // Covers widths from 600dp up to just below 840dp. At 700dp the 760dp content cap exceeds
        // the window, so content still fills the full width.
        width < 840.dp ->
            AndroidWindowLayout(
                widthClass = AndroidWindowWidthClass.Medium,
                usesNavigationRail = false,
                contentMaxWidth = 760.dp,
                standaloneMaxWidth = 640.dp,
            )
        else ->
            AndroidWindowLayout(
                widthClass = AndroidWindowWidthClass.Expanded,
                usesNavigationRail = true,
                contentMaxWidth = 1120.dp,
                standaloneMaxWidth = 680.dp,
            )
    }

/**
 * Lays the optional rail and a content area side by side in a Row. The rail state comes entirely
 * from the layout argument and the caller's selectedTab.
 */
@Composable
fun AndroidAdaptiveAppFrame(
    layout: AndroidWindowLayout,
    selectedTab: AndroidAppTab,
    onSelectTab: (AndroidAppTab) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit),
) {
    Row(
        modifier = modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the Expanded layout sets usesNavigationRail, so Compact and Medium windows show no
        // rail here.
        if (layout.usesNavigationRail) {
            AndroidTabletNavigationRail(selectedTab = selectedTab, onSelectTab = onSelectTab)
        }
        // The weight lets this Box take whatever width the rail leaves, and TopCenter centres the
        // capped inner Box within it.
        Box(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // For a 1280dp window, the rail takes 122dp (14dp padding plus 108dp width), which
            // leaves 1158dp. This Box is capped at 1120dp and centred, leaving 19dp on each side.
            Box(
                modifier =
                    Modifier.widthIn(max = layout.contentMaxWidth)
                        .fillMaxSize()
                        .testTag("adaptive_content"),
            ) { content() }
        }
    }
}

/**
 * Centres content under standaloneMaxWidth and draws no rail, whatever the width class.
 */
@Composable
fun AndroidStandalonePane(
    layout: AndroidWindowLayout,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit),
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // In a 400dp Compact window, the 600dp cap is never reached, so content spans all 400dp.
        Box(
            modifier =
                Modifier.widthIn(max = layout.standaloneMaxWidth)
                    .fillMaxSize()
                    .testTag("adaptive_standalone"),
        ) { content() }
    }
}

@Composable
private fun AndroidTabletNavigationRail(
    selectedTab: AndroidAppTab,
    onSelectTab: (AndroidAppTab) -> Unit,
) {
    // The same shape is passed to both clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(30.dp)
    Column(
        modifier =
            Modifier.padding(
                    start = 14.dp,
                    top = 14.dp,
                    bottom = 14.dp,
                )
                .width(108.dp)
                .fillMaxHeight()
                .clip(shape)
                .background(VelviLinSurface.copy(alpha = 0.94f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
                .padding(horizontal = 10.dp, vertical = 18.dp)
                .testTag("navigation_rail"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "MS",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // This spacer and the weighted one below share the leftover height equally, which centres
        // the tab column vertically between the top label and the bottom.
        Spacer(Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Items appear in the order of AndroidAppTab.iosOrder. The selection is a plain
            // equality check against selectedTab.
            AndroidAppTab.iosOrder.forEach { tab ->
                val isSelected = selectedTab == tab
                val gradient =
                    if (isSelected) {
                        Brush.horizontalGradient(
                            listOf(
                                VelviLinBlue.copy(alpha = 0.34f),
                                VelviLinViolet.copy(alpha = 0.34f),
                            ),
                        )
                    } else {
                        // A fully transparent gradient keeps the same Brush-based background call
                        // for unselected items, so only selected items show a tint.
                        Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                    }
                val interactionSource = remember { MutableInteractionSource() }
                Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(brush = gradient)
                            .clickable(interactionSource = interactionSource, indication = null) {
                                onSelectTab(tab)
                            }
                            .padding(horizontal = 6.dp, vertical = 10.dp)
                            .testTag(tab.testTag),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Unselected items are dimmed to 62% white, and the same colour is applied to
                    // both the icon and the label.
                    val itemColor =
                        if (isSelected) Color.White else Color.White.copy(alpha = 0.62f)
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.title,
                        modifier = Modifier.size(22.dp),
                        tint = itemColor,
                    )
                    Text(
                        text = tab.title,
                        color = itemColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // The fixed 24dp below the second weighted spacer moves the centred tab column slightly
        // upward.
        Spacer(Modifier.height(24.dp))
    }
}
