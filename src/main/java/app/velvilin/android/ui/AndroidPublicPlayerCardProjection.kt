/*
 * Carries display-ready values for a public player card; nullable fields mark parts of the card to
 * hide.
 */
package app.velvilin.android.ui

import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerStatisticsTournament

/**
 * projectAndroidPublicPlayerCard fills this, capping both lists at three entries.
 */
data class AndroidPublicPlayerCardProjection(
    val nickname: String,
    val scopeLabel: String,
    val sourceLabel: String?,
    val clubName: String?,
    val periodLabel: String?,
    val metrics: PlayerProgressMetrics?,
    val reviewNotice: String?,
    val recentGames: List<PlayerProgressGame>,
    val podiums: List<PlayerStatisticsTournament>,
)
