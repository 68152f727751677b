/*
 * Game record combining optional event details with the list of players who took part.
 */
package app.velvilin.android.network

data class AndroidClubStatsGame(
    val id: String,
    val title: String,
    val gameNumber: Int?,
    val gameLabel: String?,
    val playedAt: String?,
    val winningTeam: String?,
    val judgeName: String?,
    val eventId: String?,
    val eventTitle: String?,
    val eventScheduledAt: String?,
    val players: List<AndroidClubStatsGamePlayer>,
    val source: String? = null,
    val hasEventProtocol: Boolean? = null,
)
