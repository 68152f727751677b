/*
 * Pairs a club's awards with its season list in one value.
 */
package app.velvilin.android.network

data class AndroidClubHall(
    val awards: List<AndroidClubAward>,
    val seasons: List<AndroidClubSeason>
)
