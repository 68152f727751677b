/*
 * Composes one lazy-list row: reads the player at index i from the captured list and renders it
 * with HistoryPlayerRow.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidClubHistoryPlayer

private class PlayerItem12(
    private val items: List<AndroidClubHistoryPlayer>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        HistoryPlayerRow(items[i])
    }
}
