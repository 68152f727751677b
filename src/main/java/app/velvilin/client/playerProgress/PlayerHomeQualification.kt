/*
 * Pairs games played with games required, deriving the remaining count and a progress fraction
 * clamped to 0..1.
 */
package app.velvilin.client.playerProgress

data class PlayerHomeQualification(val played: Int, val required: Int) {
    val remaining: Int get() = (required - played).coerceAtLeast(0)
    val fraction: Double get() = if (required > 0) (played.toDouble() / required).coerceIn(0.0, 1.0) else 0.0
}
