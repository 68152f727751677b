/*
 * Builds the default penalty list and turns penalty kinds or foul counts into point totals, all
 * read from the points fixed on each penalty kind.
 */
package app.velvilin.shared

import kotlin.math.abs

object SportsMafiaPenaltyCalculator {
    /**
     * Returns a new list with one entry per penalty kind, in enum order; three entries share one
     * source label.
     */
    fun defaultPenalties(): List<SportsMafiaPenalty> {
        return listOf(
            SportsMafiaPenalty(
                kind = SportsMafiaPenaltyKind.SmallTechnical,
                sourceLabel = "comparison-source",
                note = "Small technical foul term is not the official FSM wording."
            ),
            SportsMafiaPenalty(
                kind = SportsMafiaPenaltyKind.NegativeGameAction,
                sourceLabel = "Регламент спортивной мафии",
                note = "Official scoring layer uses penalty points."
            ),
            SportsMafiaPenalty(
                kind = SportsMafiaPenaltyKind.Disqualification,
                sourceLabel = "Регламент спортивной мафии",
                note = "Table disqualification penalty."
            ),
            SportsMafiaPenalty(
                kind = SportsMafiaPenaltyKind.TeamLossViolation,
                sourceLabel = "Регламент спортивной мафии",
                note = "Violation that awards the opposite team the win."
            )
        )
    }

    /**
     * Sums the signed points, so the total is zero or negative: SmallTechnical plus
     * Disqualification gives about -0.8, and an empty input gives 0.0.
     */
    fun penaltyTotal(penalties: Iterable<SportsMafiaPenaltyKind>): Double {
        return penalties.sumOf { it.points }
    }

    fun technicalPenaltyPoints(
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Double {
        // Uses magnitudes, so the result is positive and big fouls are priced as
        // NegativeGameAction: 2 small and 1 big foul give 2*0.3 + 1*0.4, about 1.0.
        return (
            smallTechnicalFouls * absPoints(SportsMafiaPenaltyKind.SmallTechnical)
        ) + (
            bigTechnicalFouls * absPoints(SportsMafiaPenaltyKind.NegativeGameAction)
        )
    }

    private fun absPoints(kind: SportsMafiaPenaltyKind): Double = abs(kind.points)
}
