/*
 * Holds one parsed tournament from a club's history: its header fields plus its standings, teams,
 * winners and nominations.
 */
package app.velvilin.android.network

data class AndroidClubHistoryDetail(
    val id: String,
    val title: String,
    val status: String,
    val startsOn: String,
    val endsOn: String,
    val standings: List<AndroidHistoryStanding>,
    val teams: List<AndroidHistoryTeam>,
    val winners: List<AndroidHistoryWinner>,
    val nominations: List<AndroidHistoryNomination>,
)
