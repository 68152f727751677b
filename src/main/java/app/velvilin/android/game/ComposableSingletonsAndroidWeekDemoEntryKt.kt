/*
 * Holds one fixed RowScope composable that shows the Russian label for close, fit for button-style
 * row content.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
}
