/*
 * Result of a poster upload. Only posterKey is sent in the edit payload.
 */
package app.velvilin.android.network

data class AndroidEventAnnouncementPosterUpload(
    val posterKey: String,
    val posterUrl: String,
)
