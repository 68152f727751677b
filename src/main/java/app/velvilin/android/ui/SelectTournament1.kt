/*
 * Click callback that writes the captured tournament's id into the model's selectedTournament
 * property when invoked.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

private class SelectTournament1(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : () -> Unit {
    override fun invoke() { model.selectedTournament = tournament.id }
}
