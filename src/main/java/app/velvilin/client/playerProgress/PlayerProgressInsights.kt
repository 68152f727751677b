/*
 * Groups a player's recent games with an optional evening, rank, previous rank, previous rating,
 * rating delta and trend; each nullable part may be absent.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressInsights(
	val ratingSystem: String,
	val recentGames: List<PlayerProgressGame>,
	val evening: PlayerProgressEvening?,
	val rank: Int?,
	val previousRank: Int?,
	val previousRating: Double?,
	val ratingDelta: Double?,
	val trend: PlayerProgressRatingTrend?
)
