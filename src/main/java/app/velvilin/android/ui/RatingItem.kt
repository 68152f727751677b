/*
 * Draws one rating row for a list index, passing rank, name and two formatted text lines to
 * HistoryStandingRow.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidClubHistoryRatingRow
import kotlin.collections.listOf

/** Item content of the rating list: rank, name, games played and rating value. */
class RatingItem(
    private val items: List<AndroidClubHistoryRatingRow>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val row = items[index]
        // A null gamesPlayed is shown as a dash, and an index outside items makes items[index]
        // throw.
        HistoryStandingRow(
            rank = row.rank,
            name = row.name,
            lines = listOf(
                "Игры: ${row.gamesPlayed ?: "—"}",
                "Рейтинг: ${historyNumber(row.ratingValue)}",
            ),
        )
    }
}
