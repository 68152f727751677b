/*
 * Runs the given history loader on a club's id and turns any failure into null.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidStatsRow

fun loadClubHistoryOrNull(
    loadHistory: (String) -> Result<AndroidClubHistory>,
    club: AndroidStatsRow,
): AndroidClubHistory? = loadHistory(club.clubId).getOrNull()
