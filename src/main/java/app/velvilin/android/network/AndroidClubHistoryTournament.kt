/*
 * One tournament in club history; the date, source kind and status stay raw, unparsed strings.
 */
package app.velvilin.android.network

data class AndroidClubHistoryTournament(
    val id: String,
    val title: String,
    val startsOn: String,
    val sourceKind: String,
    val status: String,
    val participants: Int,
    val winners: Int,
    val nominations: Int,
)
