/*
 * Bundles an editable event with its announcement poster config as one value.
 */
package app.velvilin.android.network

data class AndroidEventAnnouncementEditSnapshot(
    val event: AndroidEditableEvent,
    val poster: AndroidEventAnnouncementPosterConfig,
)
