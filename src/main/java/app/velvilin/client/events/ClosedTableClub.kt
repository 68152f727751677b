/*
 * Club record with its city and its active and connected flags.
 */
package app.velvilin.client.events

data class ClosedTableClub(
    val id: String,
    val name: String,
    val city: String,
    val isActive: Boolean,
    val isConnected: Boolean,
)
