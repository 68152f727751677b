/*
 * Immutable record of one game; role and score default to empty and zero.
 */
package app.velvilin.android.network

data class AndroidProgressGame(val id: String, val label: String, val playedAt: String, val isWinner: Boolean, val role: String = "", val scorePoints: Double = 0.0)
