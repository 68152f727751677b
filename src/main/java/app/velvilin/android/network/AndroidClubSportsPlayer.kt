/*
 * Immutable record of one player's games, points, rating and qualification state.
 */
package app.velvilin.android.network

/**
 * Only rank and ratingDelta may be null; nothing here checks that qualified agrees with
 * gamesUntilQualified.
 */
data class AndroidClubSportsPlayer(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val gamesPlayed: Int,
    val wins: Int,
    val totalPoints: Double,
    val bonusPoints: Double,
    val penaltyPoints: Double,
    val averagePoints: Double,
    val winRatePercent: Double,
    val ratingPoints: Double,
    val bestMoveMarks: Int,
    val qualified: Boolean,
    val gamesUntilQualified: Int,
    val rank: Int?,
    val ratingDelta: Double?,
)
