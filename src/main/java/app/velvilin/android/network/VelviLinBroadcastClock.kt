/*
 * Pairs a server time in milliseconds with its uncertainty.
 */
package app.velvilin.android.network

data class VelviLinBroadcastClock(
    val serverNowMs: Long,
    val uncertaintyMs: Int,
)
