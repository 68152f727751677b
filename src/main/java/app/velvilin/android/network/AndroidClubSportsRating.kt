/*
 * Pairs a list of players with one qualificationGames count that applies to the whole list.
 */
package app.velvilin.android.network

data class AndroidClubSportsRating(
    val players: List<AndroidClubSportsPlayer>,
    val qualificationGames: Int,
)
