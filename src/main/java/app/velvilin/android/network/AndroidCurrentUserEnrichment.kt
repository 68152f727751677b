/*
 * Bundles a player's raw game-statistics JSON and achievement snapshots with a generation
 * timestamp and a cache lifetime in seconds.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerAchievementSnapshot

data class AndroidCurrentUserEnrichment(
    val playerId: String?,
    val gameStatisticsJson: String?,
    val achievementProgress: List<PlayerAchievementSnapshot>,
    val generatedAt: String,
    val cacheMaxAgeSeconds: Int,
)
