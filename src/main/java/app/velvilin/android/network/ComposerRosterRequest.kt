/*
 * Roster request with a nullable playerId and a required nickname.
 */
package app.velvilin.android.network

data class ComposerRosterRequest(
    val playerId: String?,
    val nickname: String,
)
