/*
 * Contract for fetching one player's public profile by ID, with optional per-call cancellation and
 * a way to cancel pending fetches.
 */
package app.velvilin.android.network

/** Data-only public `player:read` seam for player profiles. */
interface AndroidPublicPlayerProfileRepository {
    suspend fun fetch(
        playerId: String,
        cancellation: AndroidHttpCancellation? = null,
    ): AndroidPublicPlayerProfile

    fun cancelPending()
}
