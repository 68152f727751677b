/*
 * Declares the suspend operations the event composer relies on: loading club configuration,
 * uploading images, creating events, and managing series and their posters.
 */
package app.velvilin.android.network

interface AndroidEventComposerRepository {
    suspend fun configuration(clubId: String): ComposerConfiguration
    suspend fun upload(clubId: String, image: ByteArray): String
    
    suspend fun create(draft: ComposerDraft): ComposerReceipt

    /**
     * Player search and series listing default to empty lists, so an implementation that skips
     * them shows nothing rather than failing.
     */
    suspend fun searchPlayers(query: String, clubName: String, excludedIds: Set<String>): List<AndroidJudgePlayerSuggestion> = emptyList()

    suspend fun series(clubId: String): List<ComposerSeries> = emptyList()
    /**
     * Stopping a series, rendering a poster and changing a series poster default to throwing
     * IllegalStateException with a short code as its message.
     */
    suspend fun stopSeries(clubId: String, seriesId: String): Int = throw IllegalStateException("series_unavailable")

    suspend fun renderPoster(clubId: String, details: EventPosterRenderDetails): ByteArray = throw IllegalStateException("poster_render_unavailable")
    suspend fun changeSeriesPoster(
        clubId: String,
        series: ComposerSeries,
        posterKey: String,
    ): ComposerSeriesPosterResult = throw IllegalStateException("series_poster_unavailable")
}
