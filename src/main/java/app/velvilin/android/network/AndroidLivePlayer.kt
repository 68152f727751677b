/*
 * Holds one seated player's number, name and role.
 */
package app.velvilin.android.network

data class AndroidLivePlayer(
    val seatNumber: Int,
    val name: String,
    val role: String,
)
