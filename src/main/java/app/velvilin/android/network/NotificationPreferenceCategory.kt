/*
 * Lists the notification preference categories. Each one pairs the key sent to or read from the
 * server with the Russian title shown to the user.
 */
package app.velvilin.android.network

enum class NotificationPreferenceCategory(val wireKey: String, val title: String) {
    GameReminders("gameReminders", "Напоминания об играх"),
    Registrations("registrations", "Запись и состав"),
    Broadcasts("broadcasts", "Трансляции"),
    ClubMessages("clubMessages", "Сообщения клуба"),
    Tournaments("tournaments", "Турниры"),
    Statistics("statistics", "Статистика"),
    Achievements("achievements", "Достижения"),
    Rating("rating", "Рейтинг"),
    Informational("informational", "Прочие уведомления"),
    Marketing("marketing", "Предложения и акции"),
    Critical("critical", "Важные изменения")
}
