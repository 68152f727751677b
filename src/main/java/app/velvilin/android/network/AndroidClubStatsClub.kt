/*
 * Club record: id and name required, city and logo optional.
 */
package app.velvilin.android.network

data class AndroidClubStatsClub(
    val id: String,
    val name: String,
    val city: String?,
    val logoUrl: String?,
    val logoBackground: String?,
)
