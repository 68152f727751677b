/*
 * Pairs a baseline rating and a calculation label with the per-game rating points of a trend.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressRatingTrend(
	val baselineRating: Double,
	val calculation: String,
	val points: List<PlayerProgressRatingPoint>
)
