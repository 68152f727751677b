package app.velvilin.android.push

/**
 * Notification opens (delivery id and deeplink) kept in memory until a session can report them.
 * A repeated delivery id keeps one entry.
 */
class PendingAndroidNotificationOpens {
    private val opens = linkedMapOf<String, String?>()

    fun add(deliveryId: String, deeplink: String?) {
        opens[deliveryId] = deeplink
    }

    fun takeAll(): List<Pair<String, String?>> = opens.toList().also { opens.clear() }

    fun clear() = opens.clear()
}
