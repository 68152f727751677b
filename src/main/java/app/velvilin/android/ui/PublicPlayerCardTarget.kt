/*
 * Value pairing an optional player id with a nickname and an avatar URL.
 */
package app.velvilin.android.ui

internal data class PublicPlayerCardTarget(
    val playerId: String?,
    val nickname: String,
    val avatarUrl: String,
)
