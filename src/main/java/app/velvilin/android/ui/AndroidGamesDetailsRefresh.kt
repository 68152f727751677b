package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import app.velvilin.android.network.AndroidUpcomingEvent

/** Pull-to-refresh loop for GamesDetailsScreen:
 *    * a ticket bumps on every load() call AND on cancel(). A
 *      fetch that returns after the ticket moved on is dropped so the
 *      screen never shows a stale roster. */
class AndroidGamesDetailsRefresh(
    private val fetch: ((String) -> Result<AndroidUpcomingEvent>)?,
    private val background: (Runnable) -> Unit = { Thread(it).start() },
    private val main: (Runnable) -> Unit = { Handler(Looper.getMainLooper()).post(it) },
) {
    private var ticket = 0

    /** Bumped on every load() AND cancel() so an in-flight request
     *  that returns after the ticket moved on is dropped. */
    fun cancel() {
        ticket += 1
    }

    fun load(
        eventId: String,
        onBusy: (Boolean) -> Unit,
        onSuccess: (AndroidUpcomingEvent) -> Unit,
        onError: (String?) -> Unit,
    ) {
        // Without a fetch, load does nothing and onBusy is never called.
        val api = fetch ?: return
        // Pre-increment, so this request owns the new ticket value.
        val myTicket = ++ticket
        onBusy(true)
        // Clears an earlier error as soon as a new request starts.
        onError(null)
        background(Runnable {
            val result = api(eventId)
            main(Runnable {
                // A newer load() or a cancel() has moved the ticket, so this result is dropped
                // whole, onBusy(false) included, and the newer request keeps its busy state.
                if (myTicket != ticket) return@Runnable
                onBusy(false)
                result
                    .onSuccess { onSuccess(it); onError(null) }
                    .onFailure { onError("Не удалось обновить состав") }
            })
        })
    }
}
