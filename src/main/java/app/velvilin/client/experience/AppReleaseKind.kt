/*
 * Which release screen to show: nothing, an optional update, a blocking update, or release notes.
 */
package app.velvilin.client.experience

enum class AppReleaseKind {
    NONE,
    SOFT_UPDATE,
    FORCE_UPDATE,
    WHATS_NEW,
}
