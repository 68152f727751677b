/*
 * Stores the id of the tournament captured at construction into model.selectedTournament each time
 * it runs.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

private class SelectTournament2(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : () -> Unit {
    override fun invoke() { model.selectedTournament = tournament.id }
}
