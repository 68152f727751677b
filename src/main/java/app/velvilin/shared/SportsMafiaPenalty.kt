/*
 * One penalty kind with its source label and an explanatory note.
 */
package app.velvilin.shared

data class SportsMafiaPenalty(
    val kind: SportsMafiaPenaltyKind,
    val sourceLabel: String,
    val note: String
)
