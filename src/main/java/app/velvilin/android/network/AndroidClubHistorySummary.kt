/*
 * Plain integer totals for a club's history, with no validation at construction.
 */
package app.velvilin.android.network

data class AndroidClubHistorySummary(
    val completedTournaments: Int,
    val ongoingTournaments: Int,
    val uniquePlayers: Int,
    val winners: Int,
    val nominations: Int,
)
