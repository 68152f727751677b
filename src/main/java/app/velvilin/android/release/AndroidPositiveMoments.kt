package app.velvilin.android.release

/**
 * This is a process-wide hook. record() does nothing until a listener is set, and setting a new
 * one replaces the old one.
 */
object AndroidPositiveMoments {
    var listener: (() -> Unit)? = null

    fun record() {
        listener?.invoke()
    }
}
