package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedLineup

/**
 * Saved per-club state: the event catalog, lineups keyed by source string, and draft strings keyed
 * by string ids.
 */
internal data class AndroidJudgePreparedSnapshot(
    val catalog: List<AndroidJudgeEvent>,
    val lineupsBySource: Map<String, List<AndroidJudgePreparedLineup>>,
    val draftsByLineup: Map<String, String> = emptyMap()
)
