/*
 * Fetches one page of a player's detailed statistics, at most fifty entries per request.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerStatisticsSnapshot

class AndroidPlayerStatisticsApi(private val http: VelviLinHttp = VelviLinHttp()) {
    fun fetch(playerId: String, offset: Int = 0): PlayerStatisticsSnapshot {
        // Uses the same 36-character hex-or-hyphen check as the progress API. offset picks the
        // page start, so 50 requests the second page.
        require(Regex("[0-9a-fA-F-]{36}").matches(playerId))
        return parsePlayerStatistics(
            http.get("/v1/players/$playerId/progress/details?limit=50&offset=$offset"),
        )
    }
}
