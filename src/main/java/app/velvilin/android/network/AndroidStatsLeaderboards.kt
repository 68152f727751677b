/*
 * Pairs two row lists, one for players and one for clubs, compared by value.
 */
package app.velvilin.android.network

data class AndroidStatsLeaderboards(
    val players: List<AndroidStatsRow>,
    val clubs: List<AndroidStatsRow>,
)
