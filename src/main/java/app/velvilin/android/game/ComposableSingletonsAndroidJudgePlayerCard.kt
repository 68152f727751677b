/*
 * Holds a reusable composable row-content lambda that shows a fixed technical-foul label text.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda655034986: @Composable RowScope.() -> Unit = {
    Text(text = "Технический фол +")
}
