/*
 * Immutable record of one club's totals: name, games, nights, position and points.
 */
package app.velvilin.android.network

public data class AndroidMyClubVisit(
    val clubName: String,
    val games: Int,
    val nights: Int,
    val position: Int,
    val points: Int,
)
