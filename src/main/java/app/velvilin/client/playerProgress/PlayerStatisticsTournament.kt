/*
 * One tournament a player took part in: place among the participants, win flag and nominations.
 */
package app.velvilin.client.playerProgress

data class PlayerStatisticsTournament(
    val id: String,
    val title: String,
    val clubName: String,
    val date: String?,
    val rank: Int,
    val participantCount: Int,
    val isWinner: Boolean,
    val nominations: List<String>,
    val clubId: String,
    val tournamentId: String,
)
