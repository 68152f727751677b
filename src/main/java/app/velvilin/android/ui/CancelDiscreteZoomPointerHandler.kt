/*
 * Runs the latest cancel-discrete-zoom callback at the start of every touch gesture, then waits
 * for that gesture to end before watching for the next one.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CancelDiscreteZoomPointerHandler(
    private val latestCancelDiscreteZoom: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, a down that another handler has already consumed
            // still counts, so cancellation happens on any touch.
            awaitFirstDown(requireUnconsumed = false)
            // The callback is read through State on each gesture, so a lambda swapped in after
            // this handler was built is the one that runs.
            latestCancelDiscreteZoom.value()
            waitForUpOrCancellation()
        }
    }
}
