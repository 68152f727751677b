/*
 * Pairs a ManagedClubEvent with an optional PublicationCleanup, which may be null.
 */
package app.velvilin.android.network

data class EventCancellationOutcome(
    val event: ManagedClubEvent,
    val cleanup: PublicationCleanup?,
)
