/*
 * Immutable snapshot of what a player home view shows, with only the phase required and every
 * other field defaulting to an empty, false, hidden or null value; as a data class it gets value
 * equality, and a changed state can be made with copy.
 */
package app.velvilin.client.playerProgress

/**
 * Built from just a phase, it has no playerId, an empty nickname, HIDDEN sync status and empty
 * game lists; nullable fields such as totalGames, history and trend need a null check before use.
 */
data class PlayerHomeProjection(
    val phase: PlayerHomePhase,
    val playerId: String? = null,
    val nickname: String = "",
    val isGuest: Boolean = false,
    val isStale: Boolean = false,
    val showsRetry: Boolean = false,
    val syncStatus: PlayerHomeSyncStatus = PlayerHomeSyncStatus.HIDDEN,
    val summary: PlayerHomeSummary? = null,
    val qualification: PlayerHomeQualification? = null,
    val recentGames: List<PlayerProgressGame> = emptyList(),
    val totalGames: Int? = null,
    val history: PlayerProgressHistory? = null,
    val achievement: PlayerHomeAchievement? = null,
    val nextAchievement: PlayerHomeAchievement? = null,
    val asOf: String? = null,
    val scopeSource: String? = null,
    val scopeRatingSystem: String? = null,
    val scopeClubId: String? = null,
    val scopeClubName: String? = null,
    val scopeStartsOn: String? = null,
    val scopeEndsOn: String? = null,
    val provisional: Boolean = false,
    val requiresSeasonReview: Boolean = false,
    val hasOtherWarnings: Boolean = false,
    val summaryGames: List<PlayerProgressGame> = emptyList(),
    val trend: PlayerProgressRatingTrend? = null,
    val tournamentHighlights: PlayerTournamentHighlights? = null,
)
