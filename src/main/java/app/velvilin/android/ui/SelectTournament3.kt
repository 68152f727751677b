/*
 * Click handler whose invocation sets model.selectedTournament to the captured tournament's id;
 * TournamentItem16 builds one for each row.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

internal class SelectTournament3(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : () -> Unit {
    override fun invoke() { model.selectedTournament = tournament.id }
}
