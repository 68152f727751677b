/*
 * Immutable counts of games and wins, plus rating points and win-rate percent.
 */
package app.velvilin.android.network

data class AndroidProgressMetrics(val gamesPlayed: Int, val wins: Int, val ratingPoints: Double, val winRatePercent: Double)
