/*
 * Click handler for one tournament: invoking it stores that tournament's id in
 * model.selectedTournament, overwriting any previous selection.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

internal class AndroidTournamentSelect3(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        model.selectedTournament = tournament.id
    }
}
