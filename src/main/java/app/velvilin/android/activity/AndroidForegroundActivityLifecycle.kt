/*
 * Mirrors the app-wide process lifecycle into an AndroidForegroundActivity's active flag: resume
 * marks it active, while pause, stop or destroy mark it inactive. Only one instance is live at a
 * time, because building a new one closes the previous one. Calling close detaches the observer
 * and clears the flag.
 */
package app.velvilin.android.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

class AndroidForegroundActivityLifecycle(
    private val owner: AndroidForegroundActivity,
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
) {
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> owner.setActive(true)
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP,
            Lifecycle.Event.ON_DESTROY -> owner.setActive(false)
            else -> Unit
        }
    }

    init {
        current?.close()
        current = this
        lifecycle.addObserver(observer)
        // Seeds the flag from the lifecycle's state at construction, so an owner built while
        // already resumed starts active.
        owner.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    fun close() {
        lifecycle.removeObserver(observer)
        owner.setActive(false)
        // Clears the shared slot only if it still points here, so closing a superseded instance
        // leaves its replacement registered.
        if (current === this) current = null
    }

    private companion object {
        var current: AndroidForegroundActivityLifecycle? = null
    }
}
