package app.velvilin.android.network

/** Игрок в статистике клуба. */
data class AndroidClubStatsPlayer(
    val id: String,
    val playerId: String?,
    val name: String,
    val avatarUrl: String?,
    val gamesPlayed: Int?,
    val wins: Int?,
    val totalPoints: Double?,
    val averagePoints: Double?,
    val winRatePercent: Double?,
    val ratingPoints: Double?,
    val bestMoveMarks: Int?,
    val lastPlayedAt: String?,
    val isQualified: Boolean?,
    val gamesUntilQualified: Int?,
    val rank: Int?,
)
