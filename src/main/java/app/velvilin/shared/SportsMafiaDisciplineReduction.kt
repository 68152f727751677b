/*
 * Pairs a discipline action kind with its resulting outcome as one value.
 */
package app.velvilin.shared

data class SportsMafiaDisciplineReduction(
    val kind: SportsMafiaDisciplineActionKind,
    val outcome: SportsMafiaDisciplineOutcome,
)
