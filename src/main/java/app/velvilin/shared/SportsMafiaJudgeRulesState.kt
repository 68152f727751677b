/*
 * Immutable, serializable record of best-move seats per player id, a first-day voting exit count,
 * and an optional pending voting skip.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields deserialize to empty or zero values.
 */
@Serializable
data class SportsMafiaJudgeRulesState(
    val bestMoveSeatsByPlayerId: Map<String, List<Int>> = emptyMap(),
    val firstDayVotingExitCount: Int = 0,
    val pendingVotingSkipReason: String? = null,
    val pendingVotingSkipDayNumber: Int? = null,
)
