/*
 * Describes one learning media item, its kind given as a free-form type string.
 */
package app.velvilin.android.network

data class AndroidLearningMedia(
    val type: String,
    val url: String,
    val title: String,
    val caption: String,
)
