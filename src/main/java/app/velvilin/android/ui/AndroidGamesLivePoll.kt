/*
 * Fetches a game's live protocol in an endless loop, merging each successful load into the kept
 * list and passing it through listenLiveProtocol once connected and a stream is given.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.mergeLiveEventLists
import app.velvilin.android.network.streamLiveEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads the protocol, then keeps refreshing it and listening to the live stream. */
internal suspend fun pollLiveProtocol(
    gameId: String,
    provided: List<AndroidLiveEvent>?,
    refreshMs: Long,
    fetch: (String) -> Result<List<AndroidLiveEvent>>,
    stream: ((
        gameId: String,
        afterSeq: Int,
        onEvent: (AndroidLiveEvent) -> Unit,
    ) -> Unit)? = ::streamLiveEvents,
    onUpdate: (events: List<AndroidLiveEvent>, err: String?) -> Unit,
) {
    // A non-null provided list is reported once, with no fetching or streaming.
    if (provided != null) {
        onUpdate(provided, null)
        return
    }
    var events = emptyList<AndroidLiveEvent>()
    var connected = false
    while (true) {
        val loaded = withContext(Dispatchers.IO) { fetch(gameId) }
        loaded.fold(
            onSuccess = {
                connected = true
                events = mergeLiveEventLists(events, it)
                onUpdate(events, null)
            },
            onFailure = {
                if (!connected) {
                    // Only failures before the first success are reported; later failures send no
                    // update, so the last merged list stays the latest reported.
                    onUpdate(emptyList(), "Не удалось загрузить протокол")
                }
            },
        )
        if (stream != null && connected) {
            events = listenLiveProtocol(gameId, events, stream, onUpdate)
        }
        // At least 40 ms is waited, so a refreshMs of 0 still pauses 40 ms per cycle.
        delay(refreshMs.coerceAtLeast(40L))
    }
}
