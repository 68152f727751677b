/*
 * One loaded page of a player's detailed statistics: the progress block, the protocol games page
 * with its paging fields, per-role tallies and tournaments.
 */
package app.velvilin.client.playerProgress

data class PlayerStatisticsSnapshot(
    val progress: PlayerProgressSnapshot,
    val total: Int,
    val games: List<PlayerProgressGame>,
    val roles: List<PlayerStatisticsRole>,
    val nextOffset: Int?,
    val tournaments: List<PlayerStatisticsTournament>,
    val playedLabel: String = "",
    val protocolOffset: Int = 0,
) {
    /** This snapshot with the next page's games added after its own and the page's paging fields. */
    fun appending(page: PlayerStatisticsSnapshot): PlayerStatisticsSnapshot = copy(
        total = page.total,
        games = games + page.games,
        nextOffset = page.nextOffset,
        protocolOffset = page.protocolOffset,
    )
}
