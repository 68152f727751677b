/*
 * Poster update result holding a text updatedAt and three integer counts.
 */
package app.velvilin.android.network

data class ComposerSeriesPosterResult(
    val updatedAt: String,
    val updatedEvenings: Int,
    val preservedExceptions: Int,
    val updatedPublishedPosts: Int,
)
