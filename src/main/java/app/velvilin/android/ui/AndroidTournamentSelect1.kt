/*
 * Click action for one tournament: invoking it writes that tournament's id into the model's
 * selectedTournament, replacing any earlier selection.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

internal class AndroidTournamentSelect1(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        model.selectedTournament = tournament.id
    }
}
