/*
 * Supplies live game events either as a one-shot fetch or as a Flow fed by a blocking stream. read
 * runs the fetch on the IO dispatcher, while events bridges the stream callback into a
 * callbackFlow and tears the reader down when collection stops.
 */
package app.velvilin.android.live

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveEventConnection
import app.velvilin.android.network.DefaultLiveEventStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

class AndroidLiveProtocolSource internal constructor(
    private val fetch: (String) -> Result<List<AndroidLiveEvent>>,
    private val stream: ((String, Int, (AndroidLiveEvent) -> Unit) -> Unit)?,
) {
    val streaming: Boolean
        get() = stream != null

    suspend fun read(gameId: String): Result<List<AndroidLiveEvent>> = withContext(Dispatchers.IO) {
        fetch(gameId)
    }

    fun events(gameId: String, afterSequence: Int): Flow<AndroidLiveEvent> = callbackFlow {
        val streamer = stream
        // Without a stream the flow completes at once, emitting nothing.
        if (streamer == null) {
            close()
            return@callbackFlow
        }
        val cancelled = AtomicBoolean(false)
        val activeConnection = AtomicReference<AndroidLiveEventConnection?>()
        // Blocking reads run on a daemon thread so the collector is never blocked.
        val worker = Thread({
            try {
                // The reading thread waits here while the channel is full; getOrThrow turns a
                // closed channel into an exception that ends the worker.
                val receive: (AndroidLiveEvent) -> Unit = { event ->
                    trySendBlocking(event).getOrThrow()
                }
                // Only the default stream opens a connection held here, so awaitClose can close it
                // and unblock a pending read.
                if (streamer == DefaultLiveEventStream) {
                    AndroidLiveEventConnection(gameId, afterSequence).use { connection ->
                        activeConnection.set(connection)
                        if (!cancelled.get()) connection.read(receive)
                    }
                } else {
                    if (!cancelled.get()) streamer(gameId, afterSequence, receive)
                }
                close()
            } catch (error: Exception) {
                close(error)
            }
        }, "VelviLin-Live")
        worker.isDaemon = true
        worker.start()
        // The flag skips a read not yet begun, closing the connection breaks one in progress, and
        // interrupt wakes a blocked thread.
        awaitClose {
            cancelled.set(true)
            runCatching { activeConnection.getAndSet(null)?.close() }
            worker.interrupt()
        }
    }
}
