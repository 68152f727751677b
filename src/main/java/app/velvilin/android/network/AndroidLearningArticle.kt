/*
 * Holds one learning article with its text, numeric duration and order, and attached media.
 */
package app.velvilin.android.network

data class AndroidLearningArticle(
    val id: String,
    val title: String,
    val text: String,
    val duration: Int,
    val order: Int,
    val media: List<AndroidLearningMedia>,
)
