/*
 * Fetches and updates the user's notification preferences, keeping the cancellation handle of the
 * latest request so cancelPending can abort it from another thread. Both calls go through request,
 * which registers a fresh handle, sends on the IO dispatcher and decodes the reply.
 */
package app.velvilin.android.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LiveAndroidNotificationPreferencesRepository(
    token: String,
    private val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token }),
) : AndroidNotificationPreferencesRepository {
    // Volatile so cancelPending sees the newest handle; only the most recent request is held.
    @Volatile private var pending: AndroidHttpCancellation? = null

    override suspend fun fetch(): AndroidNotificationPreferences =
        request { cancellation ->
            http.getNetworkOnly("/v1/me/notification-preferences", cancellation)
        }

    // Only the given categories are sent, keyed by their wireKey; an empty map sends an empty
    // object.
    override suspend fun update(
        changes: Map<NotificationPreferenceCategory, Boolean>,
    ): AndroidNotificationPreferences =
        request { cancellation ->
            http.putJson(
                "/v1/me/notification-preferences",
                JSONObject().apply { changes.forEach { put(it.key.wireKey, it.value) } },
                cancellation,
            )
        }

    private suspend fun request(
        send: (AndroidHttpCancellation) -> String,
    ): AndroidNotificationPreferences = withContext(Dispatchers.IO) {
        val control = AndroidHttpCancellation()
        synchronized(this@LiveAndroidNotificationPreferencesRepository) { pending = control }
        try {
            decodeNotificationPreferences(send(control))
        } finally {
            // Only clear if a newer request has not replaced it meanwhile.
            synchronized(this@LiveAndroidNotificationPreferencesRepository) {
                if (pending === control) pending = null
            }
        }
    }

    // Only the newest request is reachable, so older overlapping ones keep running.
    override fun cancelPending() {
        pending?.cancel()
    }
}
