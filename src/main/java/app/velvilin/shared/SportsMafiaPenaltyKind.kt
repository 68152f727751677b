/*
 * Penalty kinds, each carrying a fixed negative point value.
 */
package app.velvilin.shared

enum class SportsMafiaPenaltyKind(val points: Double) {
    SmallTechnical(-0.3),
    NegativeGameAction(-0.4),
    Disqualification(-0.5),
    TeamLossViolation(-1.0)
}
