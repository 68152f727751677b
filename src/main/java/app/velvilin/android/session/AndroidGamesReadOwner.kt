/*
 * Gives callers a session that survives recomposition; the same instance stays in use after a key
 * change, and only its pending reads are cancelled.
 */
package app.velvilin.android.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import app.velvilin.client.events.EventReadSession

/** Remembers an event read session and cancels its reads when the owner key changes or the composable leaves. */
@Composable
internal fun rememberEventReadSession(ownerKey: String): EventReadSession {
    val session = remember { EventReadSession() }
    // Keying on ownerKey runs the dispose block before each restart with a new key, not only on
    // exit.
    DisposableEffect(session, ownerKey) {
        onDispose {
            session.cancelFeed()
            session.cancelDetails()
        }
    }
    return session
}
