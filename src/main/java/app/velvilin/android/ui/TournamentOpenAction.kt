/*
 * Binds one tournament to an open callback, giving a no-argument function that passes that
 * tournament when invoked.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubSportsTournament

class TournamentOpenAction(private val onOpen: (AndroidClubSportsTournament) -> Unit, private val tournament: AndroidClubSportsTournament) : () -> Unit {
    
    override fun invoke() {
        onOpen(tournament)
    }
}
