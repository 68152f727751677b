/*
 * Click action for one tournament: each call writes that tournament's id into
 * model.selectedTournament, so repeated calls leave the same value.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

internal class AndroidTournamentSelect2(
    private val model: AndroidClubHistoryModel,
    private val tournament: AndroidClubHistoryTournament,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        model.selectedTournament = tournament.id
    }
}
