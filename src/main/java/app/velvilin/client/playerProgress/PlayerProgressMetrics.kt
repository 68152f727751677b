/*
 * Holds a player's game count, wins, rating points and win rate as a percentage.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressMetrics(
	val gamesPlayed: Int,
	val wins: Int,
	val ratingPoints: Double,
	val winRatePercent: Double
)
