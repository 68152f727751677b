/*
 * Renders one lazy-list row by looking up the hall entry at index i in the captured list and
 * passing it to HistoryHallRow.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidClubHistoryHallEntry

private class HallItem20(
    private val items: List<AndroidClubHistoryHallEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        HistoryHallRow(items[i])
    }
}
