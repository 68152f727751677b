/*
 * Immutable banner content: title and body, plus an optional deeplink and delivery id.
 */
package app.velvilin.android.push

data class AndroidInAppBanner(
    val title: String,
    val body: String,
    val deeplink: String? = null,
    val deliveryId: String? = null,
)
