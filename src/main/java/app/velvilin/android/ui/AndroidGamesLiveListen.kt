package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.mergeLiveEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun listenLiveProtocol(
    gameId: String,
    snapshot: List<AndroidLiveEvent>,
    stream: (String, Int, (AndroidLiveEvent) -> Unit) -> Unit,
    onUpdate: (List<AndroidLiveEvent>, String?) -> Unit,
): List<AndroidLiveEvent> {
    var rows = snapshot
    // Streaming resumes after the highest snapshot sequence number; an empty snapshot starts from
    // 0.
    val after = snapshot.maxOfOrNull { it.sequenceNumber } ?: 0
    // Any stream failure, including the interrupt, is caught so the rows merged so far are still
    // returned.
    runCatching {
        // Interrupts the blocking stream only if the coroutine is cancelled while it runs, and
        // clears the worker's interrupt flag when the stream ends.
        runInterruptible(Dispatchers.IO) {
            stream(gameId, after) { event ->
                Handler(Looper.getMainLooper()).post {
                    rows = mergeLiveEvents(rows, event)
                    onUpdate(rows, null)
                }
            }
        }
    }
    return rows
}
