/*
 * Holds a club event's identifiers, status and creator as plain strings.
 */
package app.velvilin.android.network

data class ManagedClubEvent(
    val id: String,
    val clubId: String,
    val status: String,
    val creatorId: String,
)
