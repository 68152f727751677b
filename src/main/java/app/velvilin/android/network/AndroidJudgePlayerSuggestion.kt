package app.velvilin.android.network

/** Player suggestion parsed from the player-suggestions response. */
data class AndroidJudgePlayerSuggestion(
    val id: String,
    val nickname: String,
    val clubName: String?,
    val avatarUrl: String? = null,
    val fullName: String? = null,
    val elo: Double? = null,
    val eloSource: String? = null,
)
