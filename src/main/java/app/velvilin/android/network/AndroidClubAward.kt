/*
 * Immutable award entry with a display title and a season label.
 */
package app.velvilin.android.network

data class AndroidClubAward(
    val title: String,
    val season: String
)
