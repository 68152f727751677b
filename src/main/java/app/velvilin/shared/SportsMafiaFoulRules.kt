/*
 * Clamps foul and technical-foul counts into fixed ranges and judges disqualification; each update
 * adds a delta, then clamps, so stored counts stay within bounds.
 */
package app.velvilin.shared

object SportsMafiaFoulRules {
    const val minFouls = 0
    const val maxFouls = 4
    const val disqualifyingFouls = 4
    const val maxTechnicalFouls = 2
    const val disqualifyingTechnicalFouls = 2

    fun foulCount(value: Int): Int =
        value.coerceIn(minFouls, maxFouls)

    fun technicalFoulCount(value: Int): Int =
        value.coerceIn(minFouls, maxTechnicalFouls)

    /**
     * Penalty technical fouls have only a lower bound: 1 + 5 gives 6, where technicalFoulCount
     * would cap it at 2.
     */
    fun penaltyTechnicalFoulCount(value: Int): Int =
        value.coerceAtLeast(minFouls)

    fun updatedFoulCount(current: Int, delta: Int): Int =
        foulCount(current + delta)

    fun updatedTechnicalFoulCount(current: Int, delta: Int): Int =
        technicalFoulCount(current + delta)

    fun updatedPenaltyTechnicalFoulCount(current: Int, delta: Int): Int =
        penaltyTechnicalFoulCount(current + delta)

    /**
     * Input is clamped first, so any value of 4 or more, such as 9, counts as disqualifying.
     */
    fun isDisqualifiedByFouls(fouls: Int): Boolean =
        foulCount(fouls) >= disqualifyingFouls

    fun isDisqualifiedByTechnicalFouls(technicalFouls: Int): Boolean =
        technicalFoulCount(technicalFouls) >= disqualifyingTechnicalFouls
}
