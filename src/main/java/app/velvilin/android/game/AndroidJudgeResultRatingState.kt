/*
 * Immutable snapshot of stats rows with loading and failure flags; defaults to empty, idle, not
 * failed.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidStatsRow

internal data class AndroidJudgeResultRatingState(
    val rows: List<AndroidStatsRow> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false,
)
