/*
 * Holds a fixed Russian back label, usable only where a RowScope receiver exists.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val profileEditBackLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
}
