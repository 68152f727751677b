/*
 * A player's latest and best tournament results; either may be missing.
 */
package app.velvilin.client.playerProgress

data class PlayerTournamentHighlights(
    val latest: PlayerStatisticsTournament?,
    val best: PlayerStatisticsTournament?,
)
