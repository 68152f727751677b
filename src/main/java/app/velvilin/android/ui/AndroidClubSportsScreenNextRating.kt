/*
 * Fetches the club's sports rating whenever invoked, reading the season state at call time, so a
 * changed or null season passes straight through.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState

import app.velvilin.android.network.AndroidClubSportsRating
import app.velvilin.android.network.AndroidStatsRow

class AndroidClubSportsScreenNextRating(private val club: AndroidStatsRow, private val season: MutableState<Int?>) {
    
    operator fun invoke(): Result<AndroidClubSportsRating> = app.velvilin.android.network.fetchClubSportsRating(club.clubId, season.value)
}
