/*
 * Pairs a role name with its counts of games played and wins.
 */
package app.velvilin.client.playerProgress

data class PlayerStatisticsRole(
    val role: String,
    val gamesPlayed: Int,
    val wins: Int
)
