/*
 * The chosen club, the home club, and whether the user picked by hand.
 */
package app.velvilin.client.events

data class ClosedTableClubSelection(
    val selectedClubId: String?,
    val homeClubId: String?,
    val isManualSelection: Boolean,
)
