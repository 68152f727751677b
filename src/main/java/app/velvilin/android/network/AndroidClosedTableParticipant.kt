/*
 * Describes one player's place at a closed table, including whether they organize it.
 */
package app.velvilin.android.network

data class AndroidClosedTableParticipant(
    val playerId: String,
    val displayName: String,
    val isOrganizer: Boolean,
    val responseStatus: String,
)
