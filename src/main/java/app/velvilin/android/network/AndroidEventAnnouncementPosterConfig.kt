/*
 * Poster settings as built by parseAnnouncementPosterConfig, where updatedAt is never empty and
 * the count is never negative.
 */
package app.velvilin.android.network

data class AndroidEventAnnouncementPosterConfig(
    val posterUrl: String,
    val updatedAt: String,
    val affectedPublicationCount: Int,
    val hasPlatformOverrides: Boolean,
    val manualPublicationLabels: List<String>,
)
