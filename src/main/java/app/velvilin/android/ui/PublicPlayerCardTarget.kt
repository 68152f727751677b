/*
 * Private value pairing an optional player id with a nickname and an avatar URL.
 */
package app.velvilin.android.ui

private data class PublicPlayerCardTarget(
    val playerId: String?,
    val nickname: String,
    val avatarUrl: String,
)
