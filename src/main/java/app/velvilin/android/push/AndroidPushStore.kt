/*
 * Local push state in prefs "velvilin.push": the FCM token, a random installation id (sent only as
 * its SHA-256 hex), whether the system permission was requested, and the ids of dismissed prompts.
 * The authorization status is read from the system, with "not_determined" on Android 13+ until
 * the permission was requested once.
 */
package app.velvilin.android.push

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.session.AndroidSession
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.util.UUID

private const val PREFS = "velvilin.push"
private const val TOKEN = "token"
private const val INSTALLATION_ID = "installation_id"
private const val PERMISSION_REQUESTED = "permission_requested"
private const val DISMISSED_PROMPTS = "dismissed_prompts"

private fun pushPrefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

fun storeAndroidPushToken(context: Context, token: String) {
    pushPrefs(context).edit().putString(TOKEN, token).apply()
}

fun loadAndroidPushToken(context: Context): String? =
    pushPrefs(context).getString(TOKEN, null)?.takeIf(String::isNotBlank)

fun installationIdHash(context: Context): String {
    val prefs = pushPrefs(context)
    val id = prefs.getString(INSTALLATION_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALLATION_ID, it).apply() }
    return MessageDigest.getInstance("SHA-256")
        .digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun markAndroidPushPermissionRequested(context: Context) {
    pushPrefs(context).edit().putBoolean(PERMISSION_REQUESTED, true).apply()
}

/**
 * "authorized", "denied" or "not_determined", the values the push-token route accepts.
 */
fun androidPushAuthorizationStatus(context: Context): String = when {
    NotificationManagerCompat.from(context).areNotificationsEnabled() -> "authorized"
    Build.VERSION.SDK_INT >= 33 && !pushPrefs(context).getBoolean(PERMISSION_REQUESTED, false) -> "not_determined"
    else -> "denied"
}

fun androidPushStatusText(status: String): String = when (status) {
    "authorized" -> "Уведомления включены"
    "denied" -> "Уведомления выключены"
    else -> "Уведомления ещё не включены"
}

fun dismissAndroidPushPrompt(context: Context, id: String) {
    val prefs = pushPrefs(context)
    prefs.edit().putStringSet(DISMISSED_PROMPTS, prefs.getStringSet(DISMISSED_PROMPTS, emptySet()).orEmpty() + id).apply()
}

fun androidPushPromptDismissed(context: Context, id: String): Boolean =
    pushPrefs(context).getStringSet(DISMISSED_PROMPTS, emptySet()).orEmpty().contains(id)

/**
 * Records the answer to the system permission dialog and registers this device's token with the
 * resulting status: the stored token, or on a grant a freshly fetched FCM token.
 */
fun completeAndroidPushPermission(context: Context, session: AndroidSession, granted: Boolean) {
    markAndroidPushPermissionRequested(context)
    val status = if (granted) "authorized" else "denied"
    val register = { token: String ->
        Thread {
            runCatching {
                registerAndroidPushToken(VelviLinHttp(tokenProvider = { session.token }), token, installationIdHash(context), status)
            }
        }.start()
    }
    val stored = loadAndroidPushToken(context)
    if (stored != null) {
        register(stored)
    } else if (granted && FirebaseApp.getApps(context).isNotEmpty()) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = task.takeIf { it.isSuccessful }?.result?.takeIf { it.isNotBlank() } ?: return@addOnCompleteListener
            storeAndroidPushToken(context, token)
            register(token)
        }
    }
}
