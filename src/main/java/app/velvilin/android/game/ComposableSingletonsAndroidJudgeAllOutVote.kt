/*
 * Holds bold minus and plus labels as top-level RowScope composable lambdas, so button content
 * slots can reuse them without rebuilding them.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

val minusLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "−",
        fontWeight = FontWeight.Bold
    )
}

val plusLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "+",
        fontWeight = FontWeight.Bold
    )
}
