/*
 * Reads live-game data through VelviLinHttp and wraps each request in a Result, so network or
 * parse errors come back as failures instead of being thrown.
 */
package app.velvilin.android.network

import java.net.URLEncoder

class VelviLinLiveApi(
    private val http: VelviLinHttp = VelviLinHttp()
) {
    fun fetchLiveRaw(limit: Int = 20): Result<String> =
        runCatching { http.get("/v1/live-games?limit=$limit") }

    fun fetchLive(limit: Int = 20): Result<List<AndroidLiveGame>> =
        fetchLiveRaw(limit).mapCatching { parseLiveGames(it) }

    fun fetchEvents(gameId: String, limit: Int = 200): Result<List<AndroidLiveEvent>> = runCatching {
        parseLiveEvents(http.get("/v1/games/${enc(gameId)}/events?limit=$limit"))
    }

    /**
     * The game id is form-encoded before it goes into the path, so a space becomes '+'.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
