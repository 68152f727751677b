/*
 * Reads and cancels club events through VelviLinHttp on Dispatchers.IO, and keeps the optional
 * offline cache in step by hiding any event seen as cancelled. cancel sends a DELETE and accepts
 * the result only when the returned event has the same id and the status cancelled. Any
 * publication cleanup report in that response is parsed alongside it. Follow-up cleanup calls go
 * through cleanupPublication, with this repository passed in.
 */
package app.velvilin.android.network

import app.velvilin.android.session.AndroidOfflineCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LiveAndroidEventCancellationRepository(
    token: String,
    private val cache: AndroidOfflineCache? = null,
    val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token }),
) : AndroidEventCancellationRepository {
    override suspend fun management(eventId: String, clubId: String): ManagedClubEvent =
        withContext(Dispatchers.IO) {
            val body = JSONObject(http.get(eventPath(eventId, clubId)))
                .getJSONObject("event")
            val event = parseManagedEvent(body)
            check(event.id == eventId) { "event_response_mismatch" }
            // A null cache skips hiding. Because of this line, management also hides an event that
            // was cancelled elsewhere, not only through cancel.
            if (event.status == "cancelled") cache?.hideCancelledEvent(eventId)
            event
        }

    override suspend fun cancel(
        eventId: String,
        clubId: String,
    ): EventCancellationOutcome = withContext(Dispatchers.IO) {
        val body = JSONObject(http.delete(eventPath(eventId, clubId)))
        val event = parseManagedEvent(body.getJSONObject("event"))
        check(event.id == eventId && event.status == "cancelled") { "cancellation_not_confirmed" }
        // This runs only after the check passes, so a failed cancellation never hides the event
        // locally.
        cache?.hideCancelledEvent(eventId)
        EventCancellationOutcome(
            event = event,
            cleanup = body.optJSONObject("publicationCleanup")?.let(::parsePublicationCleanup),
        )
    }

    override suspend fun cleanup(
        eventId: String,
        clubId: String,
        retry: Boolean,
    ): PublicationCleanup = withContext(Dispatchers.IO) {
        cleanupPublication(eventId, clubId, retry, this@LiveAndroidEventCancellationRepository)
    }
}
