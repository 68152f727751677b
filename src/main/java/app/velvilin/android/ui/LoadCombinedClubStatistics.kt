/*
 * Asks the controller to load one club's statistics with the "combined" history for the selected
 * season.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.session.AndroidClubStatisticsController

suspend fun loadCombinedClubStatistics(
    controller: AndroidClubStatisticsController,
    club: AndroidStatsRow,
    selectedSeason: Int?,
) {
    controller.load(
        clubId = club.clubId,
        title = club.title,
        season = selectedSeason,
        history = "combined",
    )
}
