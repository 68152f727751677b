/*
 * Fills the screen with a vertical gradient backdrop and adds two faint radial glows in opposite
 * corners. The caller's content is drawn on top of both.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AndroidAppBackground(content: @Composable () -> Unit) {
    // Children without their own alignment, including the content, start at the top-left. Later
    // children in a Box are drawn above earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(velviLinBackground, velviLinBackgroundBottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        // A 420dp glow pinned top-right: blue at 22% alpha that fades to transparent, with the
        // gradient's default center and radius.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(420.dp)
                .background(
                    Brush.radialGradient(
                        listOf(velviLinBlue.copy(alpha = 0.22f), Color.Transparent),
                    ),
                ),
        )
        // A smaller 280dp violet glow at 16% alpha, pinned bottom-left.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(280.dp)
                .background(
                    Brush.radialGradient(
                        listOf(velviLinViolet.copy(alpha = 0.16f), Color.Transparent),
                    ),
                ),
        )
        // Called last, so the content is drawn above both glows.
        content()
    }
}
