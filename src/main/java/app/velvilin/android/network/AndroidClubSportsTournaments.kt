/*
 * Pairs a stored total with a list of tournament entries.
 */
package app.velvilin.android.network

data class AndroidClubSportsTournaments(
    val total: Int,
    val items: List<AndroidClubSportsTournament>,
)
