/*
 * Tracks a one-time cancel and the abort callbacks registered for it. A callback registered after
 * cancel runs at once on the caller's thread, outside the lock. Each registration returns a handle
 * that removes its callback when closed.
 */
package app.velvilin.android.network

import java.util.concurrent.CancellationException

class AndroidHttpCancellation(
    private val dispatchCancellation: (() -> Unit) -> Unit = { action -> action() },
) {
    private val lock = Any()
    private val callbacks = mutableSetOf<() -> Unit>()
    private var cancelled = false

    fun register(action: () -> Unit): AutoCloseable {
        val alreadyCancelled = synchronized(lock) {
            if (cancelled) {
                true
            } else {
                callbacks += action
                false
            }
        }
        if (alreadyCancelled) action()
        return AutoCloseable {
            synchronized(lock) { callbacks -= action }
        }
    }

    fun throwIfCancelled() {
        if (synchronized(lock) { cancelled }) {
            throw CancellationException("Request cancelled")
        }
    }

    fun cancel() {
        val actions = synchronized(lock) {
            if (cancelled) {
                emptyList()
            } else {
                cancelled = true
                callbacks.toList().also { callbacks.clear() }
            }
        }
        // Every callback is run through the dispatcher. Failures of both the dispatcher and the
        // callback are swallowed, so one failing action doesn't stop the rest.
        actions.forEach { action -> runCatching { dispatchCancellation { runCatching(action) } } }
    }
}
