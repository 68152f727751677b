/*
 * Holds one roster row; guest defaults to true when playerId is null.
 */
package app.velvilin.android.ui

data class ComposerRosterEntry(
    val playerId: String?,
    val nickname: String,
    val guest: Boolean = playerId == null
)
