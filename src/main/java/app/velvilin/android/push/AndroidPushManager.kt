/*
 * Coordinates push notifications for an Activity. It registers the device token with the backend,
 * decides whether to offer an in-app permission prompt, and reports notification opens and app
 * opens. The Activity feeds it session changes, resumes and notification intents. Network calls
 * run on new background threads with their failures discarded, and prompt updates from the backend
 * return through the main handler. Notification opens that arrive while there is no session are
 * queued and sent once a session appears.
 */
package app.velvilin.android.push

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.session.AndroidSession
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class AndroidPushManager(
    private val activity: Activity,
    private val debugPermissionPrompt: Boolean = false,
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    /**
     * Prompt shown by the UI, where null hides it. It is filled from the backend on the main
     * thread, or with fixed sample content when debugPermissionPrompt is set.
     */
    val permissionPrompt = mutableStateOf<AndroidNotificationPrompt?>(null)

    companion object {
        const val EXTRA_DELIVERY_ID = "notificationDeliveryId"
        const val EXTRA_DEEPLINK = "deeplink"
    }

    private var session: AndroidSession? = null
    /**
     * User id whose prompt has already been fetched, so later resumes for the same user don't
     * fetch again. It is reset on sign-out.
     */
    private var evaluatedUserId: String? = null
    /**
     * Set once per manager instance, so the app-open event is sent only on the first resume that
     * has a session.
     */
    private var appOpenRecorded = false
    private val pendingOpens = PendingAndroidNotificationOpens()

    fun onSessionChanged(next: AndroidSession?) {
        val previous = session
        session = next
        if (next == null && previous != null) pendingOpens.clear()
        // Each queued open, recorded while no session was set, is sent with the new session's
        // credentials.
        next?.let { active ->
            pendingOpens.takeAll().forEach { (deliveryId, deeplink) ->
                sendNotificationOpen(active, deliveryId, deeplink)
            }
        }
        // In debug mode the sample prompt replaces both token registration and backend prompt
        // evaluation.
        if (debugPermissionPrompt) {
            showForDebug()
            return
        }
        // On sign-out the prompt is hidden and the evaluated user is forgotten, so the next
        // sign-in fetches a prompt again.
        if (next == null) {
            permissionPrompt.value = null
            evaluatedUserId = null
            return
        }
        registerStoredToken(next)
        evaluatePermissionPrompt(next)
    }

    /**
     * Re-registers the token and re-checks the prompt on every resume while a session exists.
     */
    fun onResume() {
        if (debugPermissionPrompt) showForDebug()
        val current = session ?: return
        registerStoredToken(current)
        evaluatePermissionPrompt(current)
        if (!appOpenRecorded) {
            appOpenRecorded = true
            Thread {
                runCatching {
                    markAndroidNotificationAppOpened(http(current), installationIdHash(activity))
                }
            }.start()
        }
    }

    /**
     * Hides the in-app prompt and records the request. It then answers true only on API 33+ when
     * POST_NOTIFICATIONS is not yet granted, since older versions have no runtime notification
     * permission.
     */
    fun shouldRequestSystemPermission(): Boolean {
        permissionPrompt.value = null
        markAndroidPushPermissionRequested(activity)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    }

    fun completeSystemPermission(granted: Boolean) {
        session?.let { completeAndroidPushPermission(activity, it, granted) }
    }

    /**
     * Skips the system dialog: it hides the prompt, then fetches a Firebase token and registers it
     * as authorized.
     */
    fun enableNotificationsWithoutSystemPrompt() {
        permissionPrompt.value = null
        session?.let { fetchAndRegisterToken(it, "authorized") }
    }

    /**
     * Records the dismissal under the prompt id before clearing it. The prompt check reads that
     * record, so the same prompt is not shown again.
     */
    fun dismissPermissionPrompt() {
        permissionPrompt.value?.id?.let { dismissAndroidPushPrompt(activity, it) }
        permissionPrompt.value = null
    }

    /**
     * Given the outgoing session just before sign-out: removes this device's token from the server
     * while that session's credentials still work.
     */
    fun onSession(current: AndroidSession) {
        // The token is read on the calling thread, and the request uses the session passed in
        // rather than the field.
        val token = loadAndroidPushToken(activity)
        Thread {
            runCatching {
                unregisterAndroidPushToken(http(current), token, installationIdHash(activity))
            }
        }.start()
    }

    /**
     * Does nothing unless the intent carries a non-blank delivery id.
     */
    fun consumeNotificationIntent(intent: Intent) {
        val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID)
            ?.takeIf(String::isNotBlank)
            ?: return
        val deeplink = intent.getStringExtra(EXTRA_DEEPLINK)?.takeIf(String::isNotBlank)
        // Removing the delivery id means the same intent cannot record the open twice, while the
        // deeplink extra stays in place.
        intent.removeExtra(EXTRA_DELIVERY_ID)
        recordNotificationOpen(deliveryId = deliveryId, deeplink = deeplink)
    }

    fun recordNotificationOpen(deliveryId: String?, deeplink: String?) {
        // Blank ids are ignored. Without a session, the open is queued until the next session
        // change.
        val id = deliveryId?.takeIf(String::isNotBlank) ?: return
        val current = session
        if (current == null) {
            pendingOpens.add(id, deeplink)
            return
        }
        sendNotificationOpen(current, id, deeplink)
    }

    /**
     * Fire-and-forget: each open gets its own thread, and errors are discarded, so a failed report
     * is not retried.
     */
    private fun sendNotificationOpen(
        current: AndroidSession,
        deliveryId: String,
        deeplink: String?,
    ) {
        Thread {
            runCatching {
                markAndroidNotificationOpened(
                    client = http(current),
                    deliveryId = deliveryId,
                    deeplink = deeplink,
                )
            }
        }.start()
    }

    internal fun showForDebug() {
        permissionPrompt.value = AndroidNotificationPrompt(
            id = "theatrum:kazan:night-ui-test",
            nickname = "Ночь",
            city = "Казань",
            clubName = "THEATRUM",
            message = "В твоем городе есть подключенный клуб VelviLin. Включи уведомления, чтобы получать только полезные игровые события.",
        )
    }

    private fun evaluatePermissionPrompt(current: AndroidSession) {
        if (debugPermissionPrompt) return
        // Fetches only while the OS permission is still undecided, and once per user id. For
        // example, after user A is evaluated later resumes skip the fetch, but signing in as B
        // fetches again.
        if (authorizationStatus() != "not_determined" || evaluatedUserId == current.userId) return
        // Set before the request so that a resume during the fetch doesn't start a second one. As
        // a result, a failed fetch is not retried for this user.
        evaluatedUserId = current.userId
        Thread {
            // Если backend не ответил/упал — прячем prompt (null).
            val prompt = runCatching { fetchAndroidPushPrompt(http(current)) }.getOrNull()
            main.post {
                // The response is dropped if the session switched to another user, or signed out,
                // during the fetch.
                if (session?.userId != current.userId) return@post
                // Prompts already dismissed by id stay hidden, and a null or failed response also
                // hides the prompt.
                permissionPrompt.value = prompt?.takeUnless {
                    androidPushPromptDismissed(activity, it.id)
                }
            }
        }.start()
    }

    private fun registerStoredToken(current: AndroidSession) {
        // A stored non-blank token is sent again with the current status on every call. A new
        // token is requested from Firebase only when none is stored and notifications are
        // authorized.
        loadAndroidPushToken(activity)?.takeIf(String::isNotBlank)?.let {
            registerToken(current, it, authorizationStatus())
        } ?: run {
            if (authorizationStatus() == "authorized") {
                fetchAndRegisterToken(current, "authorized")
            }
        }
    }

    private fun fetchAndRegisterToken(current: AndroidSession, status: String?) {
        // Skips token retrieval when no Firebase app is initialized, because
        // FirebaseMessaging.getInstance would otherwise throw.
        if (FirebaseApp.getApps(activity).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = task.takeIf { it.isSuccessful }?.result?.takeIf { it.isNotBlank() } ?: return@addOnCompleteListener
            // An unsuccessful or blank result returns earlier and leaves both the stored token and
            // the server unchanged. Storing the token first lets later calls take the stored-token
            // path.
            storeAndroidPushToken(activity, token)
            registerToken(current, token, status)
        }
    }

    /**
     * Each call sends the token on a new thread with errors discarded, so repeated resumes produce
     * repeated registrations.
     */
    private fun registerToken(current: AndroidSession, token: String, status: String?) {
        Thread {
            runCatching {
                registerAndroidPushToken(
                    http = http(current),
                    token = token,
                    installationIdHash = installationIdHash(activity),
                    authorizationStatus = status,
                )
            }
        }.start()
    }

    private fun authorizationStatus(): String? = androidPushAuthorizationStatus(activity)

    /**
     * Each call builds a new client whose token provider reads the given session. A request
     * therefore keeps the session it started with, even after the field changes.
     */
    private fun http(session: AndroidSession) = VelviLinHttp(tokenProvider = { session.token })
}
