/*
 * Holds whether a player can be invited, why not, and self-status.
 */
package app.velvilin.android.network

data class AndroidPlayerInvitationActions(
    val canInvite: Boolean,
    val unavailableReason: String?,
    val isSelf: Boolean,
)
