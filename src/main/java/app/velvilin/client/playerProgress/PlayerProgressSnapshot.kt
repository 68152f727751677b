/*
 * Holds one immutable picture of a player's progress: status, optional metrics, recent games and
 * an as-of string, plus optional history, insights, tournament highlights and scope details such
 * as club and start and end strings.
 */
package app.velvilin.client.playerProgress

/**
 * Only the first nine parameters are required; the rest default to null, an empty string or an
 * empty list, so callers may leave them out.
 */
data class PlayerProgressSnapshot(
    val playerId: String,
    val status: String,
    val metrics: PlayerProgressMetrics?,
    val scopeLabel: String,
    val provisional: Boolean,
    val qualificationGames: Int,
    val gamesUntilQualified: Int?,
    val recentGames: List<PlayerProgressGame>,
    val asOf: String,
    val history: PlayerProgressHistory? = null,
    val nickname: String = "",
    val warnings: List<String> = emptyList(),
    val scopeSource: String = "",
    val scopeRatingSystem: String = "",
    val scopeClubId: String? = null,
    val scopeClubName: String? = null,
    val scopeStartsOn: String? = null,
    val scopeEndsOn: String? = null,
    val insights: PlayerProgressInsights? = null,
    val tournamentHighlights: PlayerTournamentHighlights? = null
)
