/*
 * Describes one learning section, whose cover media may be absent.
 */
package app.velvilin.android.network

data class AndroidLearningSection(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val coverMedia: AndroidLearningMedia?,
    val order: Int,
)
