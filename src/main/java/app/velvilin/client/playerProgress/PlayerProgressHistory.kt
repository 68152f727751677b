/*
 * Aggregates a player's appearance, tournament-win and top-three counts plus club names.
 */
package app.velvilin.client.playerProgress

data class PlayerProgressHistory(
    val appearances: Int,
    val tournamentWins: Int,
    val top3: Int,
    val clubNames: List<String>,
)
