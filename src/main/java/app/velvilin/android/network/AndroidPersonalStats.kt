/*
 * Immutable personal stats summary plus per-game history, built by parsePersonalStats.
 */
package app.velvilin.android.network

data class AndroidPersonalStats(
    val gamesPlayed: Int,
    val isQualified: Boolean,
    val gamesUntilQualified: Int,
    val rank: Int?,
    val history: List<AndroidPersonalGame>,
)
