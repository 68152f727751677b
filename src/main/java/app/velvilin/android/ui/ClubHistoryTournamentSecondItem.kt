/*
 * Draws the tournament at a list index as a row, like the first tournament item, with
 * SelectTournament3 as the handler.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.velvilin.android.network.AndroidClubHistoryTournament

private class ClubHistoryTournamentSecondItem(
    private val items: List<Any>,
    private val model: AndroidClubHistoryModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index] as AndroidClubHistoryTournament
        // remember builds a new handler only when model or item changes, so the row keeps the same
        // instance otherwise.
        HistoryTournamentRow(row = item, open = remember(model, item) { SelectTournament3(model, item) })
    }
}
