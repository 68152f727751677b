/*
 * Minimal player identity, an id and a display name, used for a closed table's organizer.
 */
package app.velvilin.android.network

data class AndroidClosedTableProfile(
    val playerId: String,
    val displayName: String,
)
