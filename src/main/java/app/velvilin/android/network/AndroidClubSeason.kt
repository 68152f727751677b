/*
 * Holds a club season's title, its year and its winner, all kept as strings.
 */
package app.velvilin.android.network

data class AndroidClubSeason(
    val title: String,
    val year: String,
    val winner: String,
)
