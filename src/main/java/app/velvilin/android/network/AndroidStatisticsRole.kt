/*
 * Per-role counts of games played and wins, compared by value as a data class.
 */
package app.velvilin.android.network

data class AndroidStatisticsRole(
    val role: String,
    val gamesPlayed: Int,
    val wins: Int,
)
