/*
 * Loads one club's statistics through the controller by its id and title for the selected season,
 * which may be null.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.session.AndroidClubStatisticsController

suspend fun loadClubStatistics(
    controller: AndroidClubStatisticsController,
    club: AndroidStatsRow,
    selectedSeason: Int?,
) {
    controller.load(club.clubId, club.title, selectedSeason)
}
