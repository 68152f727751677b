/*
 * Handles Firebase token refreshes and incoming messages. A new token is always stored locally
 * first; when a saved session exists, it is also registered with the server on a background
 * thread, using that session's token and the current notification permission state. An incoming
 * message takes its title and body from the notification payload, falling back to the data fields.
 * In the foreground it becomes an in-app banner. Otherwise it becomes a system notification whose
 * tap reopens MainActivity with the deeplink and delivery id.
 */
package app.velvilin.android.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import app.velvilin.android.MainActivity
import app.velvilin.android.R
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.AndroidSessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class VelviLinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        storeAndroidPushToken(this, token)
        val session: AndroidSession = AndroidSessionStore(this).load() ?: return
        Thread {
            // runCatching discards any failure, so a network error on this thread does not
            // propagate out of it.
            runCatching {
                registerAndroidPushToken(
                    VelviLinHttp(tokenProvider = { session.token }),
                    token,
                    installationIdHash(this),
                    if (Build.VERSION.SDK_INT >= 33 &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) "denied" else "authorized",
                )
            }
        }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: "VelviLin"
        // A message with no body in either the notification or the data fields is dropped without
        // any UI.
        val body = message.notification?.body ?: data["body"] ?: return
        val deliveryId = data["notificationDeliveryId"]
        val deeplink = data["deeplink"]
        if (androidAppInForeground()) {
            AndroidForegroundPush.show(AndroidInAppBanner(title, body, deeplink, deliveryId))
            return
        }
        showNotification(
            title,
            body,
            deliveryId,
            deeplink,
            data["notificationType"] == "critical",
        )
    }

    private fun showNotification(
        title: String,
        body: String,
        deliveryId: String?,
        deeplink: String?,
        critical: Boolean,
    ) {
        // Channels are ensured before building, because on API 26 and later a notification posted
        // to a missing channel is not shown.
        AndroidNotificationChannels.create(this)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (deeplink != null) data = Uri.parse(deeplink)
            putExtra("notificationDeliveryId", deliveryId)
            putExtra("deeplink", deeplink)
        }
        // The delivery id, or title and body when there is no id, seeds both the PendingIntent
        // request code and the notification id. A repeated delivery therefore replaces its earlier
        // notification and updates that PendingIntent's extras instead of stacking. For example,
        // two messages with the same delivery id share one slot.
        val requestCode = (deliveryId ?: "$title|$body").hashCode()
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val channel = if (critical) "velvilin_important" else "velvilin_games"
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, channel) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_velvilin)
            .setColor(Color.rgb(31, 92, 255))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(if (critical) Notification.PRIORITY_HIGH else Notification.PRIORITY_DEFAULT)
            .build()
        getSystemService(NotificationManager::class.java)?.notify(requestCode, notification)
    }
}
