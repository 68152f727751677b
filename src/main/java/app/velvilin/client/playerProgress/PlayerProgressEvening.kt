/*
 * Groups one evening's games under its id, title and play time.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressEvening(
    val id: String,
    val title: String,
    val playedAt: String,
    val games: List<PlayerProgressGame>,
)
