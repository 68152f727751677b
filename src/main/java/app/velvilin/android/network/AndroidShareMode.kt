/*
 * Invite, Story and Qr share their names with the invite, story and QR card bitmap renderers.
 */
package app.velvilin.android.network

/** Format in which an event is shared. */
enum class AndroidShareMode {
    Invite,
    Story,
    Qr,
    Link,
}
