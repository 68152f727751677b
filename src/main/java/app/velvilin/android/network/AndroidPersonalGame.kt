/*
 * Immutable record of one game: title, club, win flag, rating change and resulting rating.
 */
package app.velvilin.android.network

public data class AndroidPersonalGame(
    val id: String,
    val title: String,
    val clubName: String,
    val isWinner: Boolean,
    val ratingDelta: Double,
    val ratingAfter: Double,
)
