/*
 * Suspending operations for loading, cleaning up and cancelling a club event, each addressed by
 * event id and club id.
 */
package app.velvilin.android.network

interface AndroidEventCancellationRepository {
    suspend fun management(eventId: String, clubId: String): ManagedClubEvent

    suspend fun cleanup(eventId: String, clubId: String, retry: Boolean): PublicationCleanup

    suspend fun cancel(eventId: String, clubId: String): EventCancellationOutcome
}
