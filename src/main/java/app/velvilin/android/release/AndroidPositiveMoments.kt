/*
 * Holds one global listener; record invokes it, or does nothing when none is set.
 */
package app.velvilin.android.release

object AndroidPositiveMoments {
    private var current: (() -> Unit)? = null

    fun setListener(listener: (() -> Unit)?) { current = listener }

    fun record() {
        current?.invoke()
    }
}
