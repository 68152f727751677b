/*
 * Fetches the club's sports tournaments by club id on each invoke and hands back the fetch's
 * Result, failure included, unchanged.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubSportsTournaments
import app.velvilin.android.network.AndroidStatsRow

class AndroidClubSportsScreenNextTournaments(private val club: AndroidStatsRow) {
    
    operator fun invoke(): Result<AndroidClubSportsTournaments> = app.velvilin.android.network.fetchClubSportsTournaments(club.clubId)
}
