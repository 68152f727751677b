/*
 * Draws the tournament at a list index as a row whose click handler is kept across recompositions.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.velvilin.android.network.AndroidClubHistoryTournament

private class ClubHistoryTournamentItem(
    private val items: List<Any>,
    private val model: AndroidClubHistoryModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The list must hold an AndroidClubHistoryTournament at this index, or the cast throws.
        val item = items[index] as AndroidClubHistoryTournament
        HistoryTournamentRow(row = item, open = remember(model, item) { SelectTournament3(model, item) })
    }
}
