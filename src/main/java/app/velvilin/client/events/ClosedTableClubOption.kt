/*
 * Club entry carrying home-club and selectability flags for choosing a club.
 */
package app.velvilin.client.events

data class ClosedTableClubOption(
    val id: String,
    val name: String,
    val city: String,
    val isHomeClub: Boolean,
    val isSelectable: Boolean,
)
