/*
 * Pairs a release payload with the kind of presentation chosen for it.
 */
package app.velvilin.android.release

data class AndroidReleasePresentation(
    val kind: AndroidReleasePresentationKind,
    val payload: AndroidReleasePayload,
)
