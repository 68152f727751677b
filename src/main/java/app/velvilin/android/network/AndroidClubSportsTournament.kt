/*
 * Holds one tournament from a sports source, with nullable external id and source game count.
 */
package app.velvilin.android.network

data class AndroidClubSportsTournament(
    val key: String,
    val source: String,
    val sourceLabel: String,
    val externalTournamentId: String?,
    val title: String,
    val status: String,
    val sourceGameCount: Int?,
    val exactGameCount: Int,
    val participantCount: Int,
    val awardCount: Int,
)
