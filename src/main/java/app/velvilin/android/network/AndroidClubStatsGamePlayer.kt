/*
 * Immutable record of one player's results in a club game, compared and copied by value as a
 * Kotlin data class.
 */
package app.velvilin.android.network

/**
 * Only id and name are required; every other field may be null.
 */
data class AndroidClubStatsGamePlayer(
    val id: String,
    val playerId: String?,
    val seatNumber: Int?,
    val name: String,
    val role: String?,
    val team: String?,
    val isWinner: Boolean?,
    val scorePoints: Double?,
    val bonusPoints: Double?,
    val penaltyPoints: Double?,
    val foulCount: Int?,
    val technicalFoulCount: Int?,
    val hasBestMove: Boolean?,
    val avatarUrl: String?
)
