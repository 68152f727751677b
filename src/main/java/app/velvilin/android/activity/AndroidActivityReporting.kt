/*
 * Connects a session source to one long-lived AndroidForegroundActivity and passes session,
 * feature and close events on to it. Identity is rebuilt from the session on every read. The class
 * keeps at most one lifecycle object open at a time.
 */
package app.velvilin.android.activity

import app.velvilin.android.session.AndroidSession

class AndroidActivityReporting(
    private val session: () -> AndroidSession?,
) {
    /**
     * The predicate given to the sender is true only for an identity equal to the one the current
     * session yields.
     */
    private val sender = AndroidForegroundActivitySender({ it == identity() })
    private val owner =
        AndroidForegroundActivity(
            identity = ::identity,
            send = sender::send,
            sendFeature = sender::send,
        )
    private var lifecycle: AndroidForegroundActivityLifecycle? = null

    private fun identity(): AndroidActivityIdentity? =
        session()?.let { AndroidActivityIdentity(it.userId, it.token) }

    fun attach() {
        // Closing any earlier lifecycle first means repeated attach calls never leave two open.
        lifecycle?.close()
        lifecycle = AndroidForegroundActivityLifecycle(owner)
    }

    fun sessionWillChange() {
        owner.sessionWillChange()
    }

    fun sessionDidChange() {
        owner.sessionDidChange()
    }

    fun featureDidChange(feature: AndroidActivityFeature) {
        owner.setFeature(feature)
    }

    fun close() {
        lifecycle?.close()
        lifecycle = null
        owner.close()
    }
}
