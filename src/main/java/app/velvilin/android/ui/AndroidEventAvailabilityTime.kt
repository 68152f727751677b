/*
 * Provides a Compose state holding the current instant, refreshed whenever the app process starts
 * or returns to the foreground and on a timer. The timer wakes just after the nearest future
 * boundary, or every 30 seconds otherwise. Both effects write the same remembered state, and the
 * timer loop restarts when the boundaries list changes.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberEventAvailabilityTime(
    boundaries: List<Instant> = emptyList()
): State<Instant> {
    val now = remember { mutableStateOf(Instant.now()) }

    DisposableEffect(Unit) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                now.value = Instant.now()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on disposal keeps it from updating state after this composable
        // leaves composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(boundaries) {
        while (isActive) {
            val current = Instant.now()
            // Boundaries at or before now are dropped. A boundary 5 ms away gives a 20 ms wait,
            // and one 2 minutes away is capped at 30 seconds.
            val nextBoundary = boundaries
                .filter { it.isAfter(current) }
                .minOrNull()
            // Wake up right after the next boundary, but at least every 30 seconds.
            val delayMillis = nextBoundary
                ?.let { it.toEpochMilli() - current.toEpochMilli() }
                ?.coerceIn(20L, 30_000L)
                ?: 30_000L
            delay(delayMillis)
            // The clock is read again here because the delay may run longer than requested.
            now.value = Instant.now()
        }
    }

    return now
}
