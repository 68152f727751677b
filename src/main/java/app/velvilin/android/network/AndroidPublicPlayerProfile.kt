/*
 * Holds a public player's display data; club name and city may be absent.
 */
package app.velvilin.android.network

data class AndroidPublicPlayerProfile(
    val requestedPlayerId: String,
    val playerId: String,
    val nickname: String,
    val avatarUrl: String,
    val clubName: String? = null,
    val city: String? = null,
)
