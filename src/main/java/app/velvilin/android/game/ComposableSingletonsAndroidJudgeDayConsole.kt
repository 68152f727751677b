/*
 * Holds a back chevron label at 22sp in white with 85% alpha, kept as a top-level RowScope lambda
 * for reuse in button content.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

val backChevron: @Composable RowScope.() -> Unit = {
    Text(
        text = "‹",
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 22.sp
    )
}
