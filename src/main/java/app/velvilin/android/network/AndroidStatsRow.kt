/*
 * Carries one statistics row: display text plus game, win, rating and points figures for a player
 * or club.
 */
package app.velvilin.android.network

/**
 * Metrics default to zero or empty and rank to null, so a row needs only its id and text fields.
 */
data class AndroidStatsRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val value: String,
    val source: String,
    val gamesPlayed: Int = 0,
    val wins: Int = 0,
    val winRatePercent: Double = 0.0,
    val ratingPoints: Int = 0,
    val bestMoveMarks: Int = 0,
    val totalPoints: Double = 0.0,
    val averagePoints: Double = 0.0,
    val avatarUrl: String = "",
    val logoUrl: String = "",
    val logoBackground: String = "dark",
    val clubId: String = "",
    val rank: Int? = null,
    val ratingSystem: String = ""
)
