/*
 * Home-screen achievement row with a derived, clamped completion fraction.
 */
package app.velvilin.client.playerProgress

import kotlin.ranges.coerceIn

data class PlayerHomeAchievement(
    val id:          String,
    val title:       String,
    val description: String,
    val current:     Int,
    val target:      Int,
    val isUnlocked:  Boolean
) {
    /**
     * Clamped to 0..1, so 5 of 4 gives 1.0, and a target of 0 or less gives 0.0.
     */
    val fraction: Double
        get() = if (target > 0) (current.toDouble() / target).coerceIn(0.0, 1.0) else 0.0
}
