/*
 * Records one game's rating points with its identifier and play time, which is kept as a string.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressRatingPoint(
	val gameId: String,
	val playedAt: String,
	val ratingPoints: Double
)
