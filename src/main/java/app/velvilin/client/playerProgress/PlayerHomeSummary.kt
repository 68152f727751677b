/*
 * Holds the figures a player's home screen shows for one labelled scope, as an immutable value.
 */
package app.velvilin.client.playerProgress

/**
 * Only scopeLabel is required; each metric defaults to null, keeping absent data distinct from
 * zero.
 */
data class PlayerHomeSummary(
    val scopeLabel: String,
    val isCompleteEvening: Boolean = false,
    val points: Double? = null,
    val positivePoints: Double? = null,
    val negativePoints: Double? = null,
    val wins: Int? = null,
    val gamesPlayed: Int? = null,
    val rating: Double? = null,
    val ratingDelta: Double? = null,
    val previousRating: Double? = null,
    val rank: Int? = null,
    val previousRank: Int? = null,
    val eveningId: String? = null,
    val eveningTitle: String? = null,
    val eveningPlayedAt: String? = null,
)
