/*
 * Holds one played game's display fields as strings; playedTime defaults to empty when not
 * supplied.
 */
package app.velvilin.android.ui

data class AndroidHomeProgressGame(
    val id: String,
    val title: String,
    val playedAt: String,
    val role: String,
    val result: String,
    val points: String,
    val playedTime: String = "",
)
