/*
 * A private row-scoped label that shows a fixed "retry loading" caption through Material3 Text.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RepeatLoadingLabel() {
    Text("Повторить загрузку")
}
