/*
 * Draws the rating row at a list index as a standing row with its rank, its name and two metric
 * labels.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.velvilin.android.network.AndroidClubHistoryRatingRow

private class ClubHistoryRatingItem(
    private val items: List<Any>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if the item at this index is not an AndroidClubHistoryRatingRow.
        val item = items[index] as AndroidClubHistoryRatingRow
        // A null games count is shown as a dash, so the label reads "Игры: —".
        HistoryStandingRow(
            rank = item.rank,
            name = item.name,
            lines = listOf(
                "Игры: ${item.gamesPlayed ?: "—"}",
                "Рейтинг: ${historyNumber(item.ratingValue)}",
            ),
        )
    }
}
