/*
 * Holds two reusable Compose content lambdas for a row-scoped slot, such as button content; both
 * show the same "back to catalog" label.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToCatalogLabel: @Composable RowScope.() -> Unit = {
    Text("Назад к каталогу")
}

internal val backToCatalogLabelSecondary: @Composable RowScope.() -> Unit = {
    Text("Назад к каталогу")
}
