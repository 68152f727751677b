/*
 * Immutable record of one tournament result: club, date, rank among participants, win flag and
 * nomination names.
 */
package app.velvilin.android.network

data class AndroidStatisticsTournament(
    val id: String,
    val title: String,
    val clubName: String,
    val date: String,
    val rank: Int,
    val participantCount: Int,
    val isWinner: Boolean,
    val nominations: List<String>,
)
