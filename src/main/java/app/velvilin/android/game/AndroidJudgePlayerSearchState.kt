/*
 * Snapshot of the player search UI: suggestions, whether a search runs, and whether it failed.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgePlayerSuggestion

internal data class AndroidJudgePlayerSearchState(
    val hits: List<AndroidJudgePlayerSuggestion> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false,
)
