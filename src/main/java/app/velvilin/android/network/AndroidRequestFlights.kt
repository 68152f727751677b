/*
 * Runs identical concurrent requests once: the first caller of a key runs the block through a
 * RequestFlightSession flight, later callers of the same key wait for its result or error.
 */
package app.velvilin.android.network

import app.velvilin.client.http.RequestFlight
import app.velvilin.client.http.RequestFlightSession
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class AndroidRequestFlights {
    private val session = RequestFlightSession()
    private val results = mutableMapOf<RequestFlight, CompletableFuture<String>>()

    fun value(key: String, block: () -> String): String {
        val (acquisition, result) = synchronized(this) {
            val acquired = session.acquire(key)
            acquired to results.getOrPut(acquired.flight) { CompletableFuture() }
        }
        if (!acquisition.isNew) {
            return try { result.get() } catch (error: ExecutionException) { throw error.cause ?: error }
        }
        try {
            return block().also { result.complete(it) }
        } catch (error: Throwable) {
            result.completeExceptionally(error)
            throw error
        } finally {
            synchronized(this) {
                session.finish(acquisition.flight)
                results.remove(acquisition.flight)
            }
        }
    }
}
