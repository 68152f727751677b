/*
 * Reports activity for the current identity and feature while active. Each effective
 * sessionDidChange launches one coroutine that sends at once and then again every five minutes.
 * sessionWillChange bumps a generation counter and cancels that coroutine. The coroutine rechecks
 * active, closed, generation and identity around every send, so a stale loop quits even if
 * cancellation lands late. close ends everything for good.
 */
package app.velvilin.android.activity

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidForegroundActivity(
    private val identity: () -> AndroidActivityIdentity?,
    private val send: suspend (AndroidActivityIdentity) -> Unit,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val sendFeature: suspend (AndroidActivityIdentity, AndroidActivityFeature) -> Unit =
        { value, _ -> send(value) },
) {
    private val scope = CoroutineScope(SupervisorJob() + main)
    // 5 × 60 × 1,000 ms = 300,000 ms, five minutes between sends.
    private val interval = 5 * 60 * 1_000L
    private var active = false
    private var closed = false
    private var feature = AndroidActivityFeature.FOREGROUND
    // Bumped on every cancel; each launched loop keeps its own ticket and quits once the two
    // differ.
    private var generation = 0
    private var captured: AndroidActivityIdentity? = null
    private var flight: Job? = null

    fun setActive(value: Boolean) {
        active = value
        sessionDidChange()
    }

    fun setFeature(value: AndroidActivityFeature) {
        if (feature == value) return
        feature = value
        sessionWillChange()
        sessionDidChange()
    }

    fun sessionDidChange() {
        // When inactive or closed this is null, which takes the cancel path below, so
        // setActive(false) stops reporting.
        val current = if (active && !closed) identity() else null
        if (current == null || current.userId.isBlank() || current.token.isBlank()) {
            sessionWillChange()
            return
        }
        // If the identity is unchanged and a loop is already running, that loop is kept, so
        // repeated calls don't cause an early extra send.
        if (current == captured && flight != null) return
        sessionWillChange()
        captured = current
        // Feature and ticket are snapshotted here; a later setFeature restarts the loop rather
        // than altering this one.
        val value = feature
        val ticket = generation
        flight = scope.launch {
            if (!isActive || !accepts(current, ticket)) return@launch
            var success =
                try {
                    sendFeature(current, value)
                    true
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine really stops; only ordinary
                    // failures become false.
                    throw e
                } catch (e: Exception) {
                    false
                }
            // Every report, failed or not, is followed by a full interval before the next one.
            while (true) {
                if (success) {
                    ensureActive()
                    if (!accepts(current, ticket)) return@launch
                    pause(interval)
                    // State is rechecked after the pause, since it may have changed while the
                    // coroutine slept.
                    if (!isActive || !accepts(current, ticket)) return@launch
                    success =
                        try {
                            sendFeature(current, value)
                            true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            false
                        }
                } else {
                    success = true
                }
            }
        }
    }

    fun sessionWillChange() {
        generation += 1
        flight?.cancel()
        flight = null
        captured = null
    }

    private fun accepts(value: AndroidActivityIdentity, ticket: Int) =
        active && !closed && generation == ticket && identity() == value

    fun close() {
        // closed is set first so the guard in sessionDidChange and accepts reject any later start;
        // cancelling the scope then makes new launches on it start cancelled.
        closed = true
        active = false
        sessionWillChange()
        scope.cancel()
    }
}
