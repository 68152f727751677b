/*
 * Asks the controller to load one club's statistics in "combined" mode for the selected season,
 * with forceRefresh set to false.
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
        clubTitle = club.title,
        season = selectedSeason,
        forceRefresh = false,
        mode = "combined",
    )
}
