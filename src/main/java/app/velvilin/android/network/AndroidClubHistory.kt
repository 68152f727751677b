package app.velvilin.android.network

/**
 * playersTotal defaults to the list size and playersHasMore to false. A paged result must pass
 * both.
 */
data class AndroidClubHistory(
    val clubId: String,
    val clubName: String,
    val years: List<Int>,
    val minimumAppearances: Int,
    val summary: AndroidClubHistorySummary,
    val players: List<AndroidClubHistoryPlayer>,
    val tournaments: List<AndroidClubHistoryTournament>,
    val hallOfFame: List<AndroidClubHistoryHallEntry>,
    val ratings: List<AndroidClubHistoryRatingSeason>,
    val playersTotal: Int = players.size,
    val playersHasMore: Boolean = false
)
