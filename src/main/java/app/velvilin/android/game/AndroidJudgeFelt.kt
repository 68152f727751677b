/*
 * Fills all available space with a vertical gradient from velviLinBackground at the top to
 * velviLinBackgroundBottom at the bottom, drawing no content of its own.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import app.velvilin.android.ui.velviLinBackground
import app.velvilin.android.ui.velviLinBackgroundBottom

@Composable
fun AndroidJudgeFelt(
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so caller padding, for example, is applied
    // outside the gradient.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(velviLinBackground, velviLinBackgroundBottom),
                ),
            ),
    )
}
