/*
 * Works out a player's protocol points and checks whether the summary has penalties, notes or
 * best-move entries to show. Points begin from the win result and subtract technical-foul
 * penalties built by the helper methods below.
 */
package app.velvilin.shared

import kotlin.math.abs

object SportsMafiaProtocolSummaryRules {
    fun playerPoints(
        savedPoints: Double,
        hasSavedPoints: Boolean,
        hasWinningTeam: Boolean,
        playerBelongsToWinningTeam: Boolean,
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Double {
        // Stored points take priority over any recomputation.
        if (hasSavedPoints) return savedPoints

        val technicalPenaltyPoints = technicalPenaltyPoints(
            smallTechnicalFouls = smallTechnicalFouls,
            bigTechnicalFouls = bigTechnicalFouls
        )
        // With no winning team nobody gets the win point, so the result is just the negated
        // penalty.
        if (!hasWinningTeam) return -technicalPenaltyPoints

        val winPoints = if (playerBelongsToWinningTeam) {
            1.0
        } else {
            0.0
        }
        // A winning-team player starts from 1.0 and any other player from 0.0 before the penalty
        // is subtracted.
        return winPoints - technicalPenaltyPoints
    }

    fun technicalPenaltyPoints(
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Double {
        return smallTechnicalPenaltyPoints(smallTechnicalFouls) +
            bigTechnicalPenaltyPoints(bigTechnicalFouls)
    }

    fun smallTechnicalPenaltyPoints(count: Int): Double {
        val penaltyCount = SportsMafiaFoulRules.penaltyTechnicalFoulCount(count)
        // abs turns the penalty into a magnitude whatever sign the kind stores, so playerPoints
        // can subtract it.
        return penaltyCount * abs(SportsMafiaPenaltyKind.SmallTechnical.points)
    }

    fun bigTechnicalPenaltyPoints(count: Int): Double {
        val penaltyCount = SportsMafiaFoulRules.penaltyTechnicalFoulCount(count)
        // Big technical fouls are priced with the NegativeGameAction kind's points.
        return penaltyCount * abs(SportsMafiaPenaltyKind.NegativeGameAction.points)
    }

    fun hasTechnicalPenalty(
        smallTechnicalFouls: Int,
        bigTechnicalFouls: Int
    ): Boolean {
        // Uses the penalty-relevant counts from SportsMafiaFoulRules, not the raw counts.
        return SportsMafiaFoulRules.penaltyTechnicalFoulCount(smallTechnicalFouls) > 0 ||
            SportsMafiaFoulRules.penaltyTechnicalFoulCount(bigTechnicalFouls) > 0
    }

    fun hasProtocolNote(note: String): Boolean {
        // A note of only whitespace counts as absent.
        return note.trim().isNotEmpty()
    }

    fun hasProtocolEntries(
        bestMoveSeatCount: Int,
        noteCount: Int
    ): Boolean {
        return bestMoveSeatCount > 0 || noteCount > 0
    }
}
