package app.velvilin.android.release

/**
 * One "what's new" entry of a release: a heading and its text.
 */
data class AndroidReleaseNote(
    val title: String,
    val body: String,
)
