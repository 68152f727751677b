/*
 * Value pairing a revision number with a delay in milliseconds; both default to zero.
 */
package app.velvilin.android.game

internal data class FoulDotTrigger(
    val revision: Int = 0,
    val delayMillis: Int = 0,
)
