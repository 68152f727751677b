package app.velvilin.android.network

/** One player of a club's history leaderboard; rank is null for a player not yet ranked. */
data class AndroidClubHistoryPlayer(
    val id: String,
    val name: String,
    val rank: Int?,
    val appearances: Int,
    val wins: Int,
    val top3: Int,
    val nominations: Int,
    val bestRank: Int?,
    val averageFinishPercentile: Double?,
    val qualified: Boolean,
    val appearancesUntilQualified: Int,
)
