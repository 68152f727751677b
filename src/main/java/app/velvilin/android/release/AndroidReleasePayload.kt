/*
 * Immutable release description: identifier, version, title, notes, update mode and store link.
 */
package app.velvilin.android.release

data class AndroidReleasePayload(
    val releaseId: String,
    val releaseVersion: String,
    val title: String,
    val notes: List<AndroidReleaseNote>,
    val updateMode: AndroidUpdateMode,
    val storeUrl: String,
)
