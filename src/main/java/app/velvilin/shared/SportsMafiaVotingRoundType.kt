/*
 * Marks whether a round snapshot records the initial vote or a revote.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
enum class SportsMafiaVotingRoundType {
    Initial,
    Revote,
}
