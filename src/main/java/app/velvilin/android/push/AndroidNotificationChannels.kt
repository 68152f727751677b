/*
 * Registers the app's two notification channels: a default-importance one for regular game news,
 * and a high-importance one for urgent changes such as cancellations. Their ids are exposed as
 * constants.
 */
package app.velvilin.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object AndroidNotificationChannels {
    const val DEFAULT = "velvilin_games"
    const val IMPORTANT = "velvilin_important"

    fun create(context: Context) {
        // Channels exist only from API 26, so on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // If the manager lookup yields null, no channel is created. Creating a channel again with
        // the same id is allowed by the platform and only updates its name and description.
        manager?.createNotificationChannels(
            listOf(
                NotificationChannel(
                    DEFAULT,
                    "Игры VelviLin",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Запись, игровые вечера, эфиры и результаты"
                },
                NotificationChannel(
                    IMPORTANT,
                    "Важные изменения",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Переносы, отмены и другие срочные изменения"
                },
            ),
        )
    }
}
