/*
 * Holds a club's broadcast state; every field except clubId may be null.
 */
package app.velvilin.android.network

data class VelviLinGameBroadcast(
    val gameEventId: String?,
    val clubId: String,
    val liveStatus: String?,
    val rolesVisibleToViewers: Boolean?,
)
