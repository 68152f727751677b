/*
 * Holds a club's aggregate game statistics in nullable fields, so a missing figure stays null
 * rather than becoming zero.
 */
package app.velvilin.android.network

data class AndroidClubStatsSummary(
    val gamesPlayed: Int?,
    val gameEvenings: Int?,
    val uniquePlayers: Int?,
    val civiliansWins: Int?,
    val mafiaWins: Int?,
    val civiliansWinRatePercent: Double?,
    val mafiaWinRatePercent: Double?,
    val totalPoints: Double?,
    val averagePoints: Double?,
    val lastPlayedAt: String?,
)
