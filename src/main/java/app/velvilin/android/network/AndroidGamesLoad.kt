/*
 * Fills the Games tab from two independent sources, each either taken from a passed list or read
 * on its own background thread and posted back through the main looper. Only the events path is
 * tied to an EventReadSession ticket: a stale ticket suppresses delivery, and rows that are not
 * visible are dropped, while the live path always delivers. When a read fails, a cached body is
 * parsed instead if the policy allows it.
 */
package app.velvilin.android.network

import android.os.Handler
import android.os.Looper
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.client.events.EventReadSession
import app.velvilin.client.http.ClientHttpPolicy

// Loads the upcoming events and the live games for the Games tab, using the given lists when
// present and otherwise fetching them on background threads. Results are delivered on the main
// thread; the error string is non-null only when no usable offline cache exists.
internal fun loadAndroidGames(
    events: List<AndroidUpcomingEvent>?,
    liveGames: List<AndroidLiveGame>?,
    onEvents: (List<AndroidUpcomingEvent>, String?) -> Unit,
    onLive: (List<AndroidLiveGame>, String?) -> Unit,
    token: String? = null,
    cache: AndroidOfflineCache? = null,
    readSession: EventReadSession = EventReadSession(),
) {
    // A null ticket from beginFeed ends the call with neither callback ever invoked.
    val ticket = readSession.beginFeed() ?: return

    // Delivers only while this feed read is current, and only the visible rows.
    val postUpcoming: (List<AndroidUpcomingEvent>, String?) -> Unit = { rows, error ->
        if (readSession.isCurrent(ticket)) onEvents(rows.filter { readSession.isVisible(it.id) }, error)
    }
    if (events != null) {
        // Passed events still go through upcomingAt and the visibility filter, whereas passed live
        // games reach onLive unchanged.
        postUpcoming(events.upcomingAt(), null)
    } else Thread {
        val readResult = VelviLinEventsApi().fetchUpcomingRaw(token = token)
        Handler(Looper.getMainLooper()).post {
            val failure = readResult.exceptionOrNull()
            if (failure == null) {
                val body = readResult.getOrThrow()
                // The cache is written only for a still-current read that parses, so neither a
                // superseded response nor a broken one overwrites the stored events.
                if (readSession.isCurrent(ticket)) {
                    val rows = parseUpcomingEvents(body).upcomingAt()
                    cache?.save("events", body)
                    postUpcoming(rows, null)
                }
            } else {
                val cached = cache?.load("events")
                if (cached != null && ClientHttpPolicy.mayUseOfflineCache(clientFailure(failure))) {
                    postUpcoming(parseUpcomingEvents(cached).upcomingAt(), null)
                }
                else postUpcoming(
                    emptyList(),
                    "Не удалось загрузить календарь",
                )
            }
        }
    }.start()

    if (liveGames != null) {
        onLive(liveGames, null)
    } else Thread {
        val readResult = VelviLinLiveApi().fetchLiveRaw()
        Handler(Looper.getMainLooper()).post {
            val failure = readResult.exceptionOrNull()
            if (failure == null) {
                val body = readResult.getOrThrow()
                // Unlike the events path, the live body is cached and delivered without any ticket
                // check. Like the events, it is cached only once it parses.
                val games = parseLiveGames(body)
                cache?.save("live", body)
                onLive(games, null)
            } else {
                val cached = cache?.load("live")
                if (cached != null && ClientHttpPolicy.mayUseOfflineCache(clientFailure(failure))) {
                    onLive(parseLiveGames(cached), null)
                } else {
                    onLive(emptyList(), "Эфиры временно недоступны")
                }
            }
        }
    }.start()
}
