/*
 * Holds the id, club id, club name, city and logo URL of a club invite preview.
 */
package app.velvilin.android.network

data class AndroidClubInvitePreview(
    val id: String,
    val clubId: String,
    val clubName: String,
    val city: String,
    val logoUrl: String,
)
