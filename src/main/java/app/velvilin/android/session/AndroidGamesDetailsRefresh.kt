/*
 * Fetches one event's roster on a background runnable and hands the outcome to the caller's
 * callbacks on the main runnable. Each load takes a ticket from the shared read session, and the
 * response is applied only while the session still reports that ticket as current.
 */
package app.velvilin.android.session

import android.os.Handler
import android.os.Looper

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinEventsApi
import app.velvilin.client.events.EventReadSession
import app.velvilin.client.events.EventReadTicket

/**
 * Owns the lifecycle of one on-demand event roster request. Results that arrive after the
 * request was cancelled or superseded are dropped.
 */
internal class AndroidGamesDetailsRefresh(
    private val fetch: ((String) -> Result<AndroidUpcomingEvent>)?,
    private val background: (Runnable) -> Unit = { Thread(it).start() },
    private val main: (Runnable) -> Unit = { Handler(Looper.getMainLooper()).post(it) },
) {
    private val reads = EventReadSession()

    fun cancel() { reads.cancelDetails() }

    fun load(
        eventId: String,
        onBusy: (Boolean) -> Unit,
        onSuccess: (AndroidUpcomingEvent) -> Unit,
        onError: (String?) -> Unit,
    ) {
        // With no fetch function, or no ticket from the session, nothing runs and no callback
        // fires.
        val fetch = fetch ?: return
        val request: EventReadTicket = reads.beginDetails(eventId) ?: return
        onBusy(true)
        onError(null)
        background { val response = fetch(eventId); main { if (reads.isCurrent(request)) {
            onBusy(false)
            // A failed fetch reports the generic error, while a fetched event that the session
            // rejects for this ticket reports a different message.
            response.getOrNull()?.let { if (reads.acceptsDetails(request, it.id)) { onSuccess(it); onError(null) } else onError("Вечер больше недоступен. Состав не обновлён.") } ?: onError("Не удалось обновить состав")
        } } }
    }
    companion object { fun exactFetch(token: String) = { eventId: String -> VelviLinEventsApi().fetchExact(eventId, token) } }
}
