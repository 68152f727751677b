/*
 * Three ways a release can be presented to the user.
 */
package app.velvilin.android.release

enum class AndroidReleasePresentationKind {
    SoftUpdate,
    ForceUpdate,
    WhatsNew,
}
