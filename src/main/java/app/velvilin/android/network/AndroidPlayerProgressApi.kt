/*
 * Fetches one player's progress snapshot over HTTP and parses it.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerProgressSnapshot

class AndroidPlayerProgressApi(private val http: VelviLinHttp = VelviLinHttp()) {
    fun fetch(playerId: String): PlayerProgressSnapshot {
        // Rejects any ID that is not exactly 36 hex digits or hyphens before it enters the path.
        require(Regex("[0-9a-fA-F-]{36}").matches(playerId)) { "Invalid player ID" }
        return parsePlayerProgress(http.get("/v1/players/$playerId/progress"))
    }
}
