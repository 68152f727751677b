/*
 * Immutable bundle of home progress display values: phase text, optional summary and label
 * strings, sync status, retry flag, stale message and recent games.
 */
package app.velvilin.android.ui

import app.velvilin.client.playerProgress.PlayerHomeSyncStatus

/**
 * As a data class, two instances with equal fields compare equal, and copy() changes single
 * fields.
 */
internal data class AndroidHomeProgressPresentation(
    val phaseTitle: String,
    val phaseMessage: String,
    val summaryTitle: String?,
    val summarySubtitle: String?,
    val summaryScope: String?,
    val pointsLabel: String?,
    val freshnessLabel: String?,
    val syncStatus: PlayerHomeSyncStatus,
    val showRetry: Boolean,
    val staleMessage: String?,
    val recentGames: List<AndroidHomeProgressGame>,
)
