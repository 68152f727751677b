/*
 * Declares suspend operations for editing an announcement: load a snapshot, upload a poster image,
 * and update the event. The result of uploadPoster can be passed to update, and every call takes
 * an AndroidHttpCancellation.
 */
package app.velvilin.android.network

internal interface AndroidEventAnnouncementEditRepository {
    suspend fun load(
        eventId: String,
        clubId: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementEditSnapshot

    suspend fun uploadPoster(
        clubId: String,
        image: ByteArray,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementPosterUpload

    /**
     * Takes the original event with the draft, plus expectedUpdatedAt and a separate
     * posterExpectedUpdatedAt for the poster, and returns the saved event.
     */
    suspend fun update(
        eventId: String,
        clubId: String,
        expectedUpdatedAt: String,
        original: AndroidEditableEvent,
        draft: AndroidEventAnnouncementEditDraft,
        poster: AndroidEventAnnouncementPosterUpload?,
        posterExpectedUpdatedAt: String?,
        cancellation: AndroidHttpCancellation,
    ): AndroidEditableEvent
}
