/*
 * Composes one tournament row: reads the tournament at index i, builds a handler that selects it
 * in the model, and passes both to HistoryTournamentRow.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvilin.android.network.AndroidClubHistoryTournament

private class TournamentItem16(
    private val items: List<AndroidClubHistoryTournament>,
    private val model: AndroidClubHistoryModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val tournament = items[i]
        // Keyed on model and tournament, so recomposition reuses the handler and rebuilds it only
        // when either changes.
        val onClick = remember(model, tournament) { SelectTournament3(model, tournament) }
        HistoryTournamentRow(tournament, onClick)
    }
}
