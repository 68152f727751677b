/*
 * Captures one day's voting round as serializable data: its nominees, plus vote counts and voter
 * ID lists, both keyed by nominee ID.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
data class SportsMafiaVotingRoundSnapshot(
    val roundId: String,
    val dayNumber: Int,
    val roundType: SportsMafiaVotingRoundType,
    val nomineeIds: List<String>,
    val voteCountsByNomineeId: Map<String, Int>,
    val votersByNomineeId: Map<String, List<String>>,
)
