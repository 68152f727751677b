/*
 * Renders the tournament at an index as a row whose open action selects it in the model.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvilin.android.network.AndroidClubHistoryTournament

/** Item content of the first tournament list: one clickable tournament row per index. */
internal class TournamentItemA(
    private val items: List<AndroidClubHistoryTournament>,
    private val model: AndroidClubHistoryModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val tournament = items[index]
        // The click lambda is remembered per model and tournament, so recompositions reuse it, and
        // clicking stores the tournament id in selectedTournament.
        HistoryTournamentRow(
            row = tournament,
            open = remember(model, tournament) { { model.selectedTournament = tournament.id } },
        )
    }
}
