/*
 * Carries one club option: id, name, city, logo URL and background, and a connected flag.
 */
package app.velvilin.android.network

data class AndroidHomeClubOption(
    val id: String,
    val name: String,
    val city: String,
    val logoUrl: String,
    val logoBackground: String,
    val connected: Boolean
)
