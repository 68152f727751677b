/*
 * Records one game's result; role defaults to empty and scorePoints to zero.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressGame(
    val id: String,
    val label: String,
    val playedAt: String,
    val isWinner: Boolean,
    val role: String = "",
    val scorePoints: Double = 0.0,
)
