/*
 * Requests club web-session handoff links through the shared HTTP client and wraps every failure
 * in Result.
 */
package app.velvilin.android.network

import org.json.JSONObject

class VelviLinClubApi(private val http: VelviLinHttp = VelviLinHttp()) {

    /**
     * The clubId is posted with the token attached, and a response without a link throws inside
     * runCatching, so it becomes a failed Result.
     */
    fun createWebSession(token: String, clubId: String): Result<String> = runCatching {
        parseWebHandoffUrl(
            http.withToken(token)
                .postJson("/v1/club/me/web-session", JSONObject().put("clubId", clubId))
        )
    }

    /**
     * Creates a web handoff link bound to the selected club and extends it so that
     * the web client opens that club's games view.
     */
    fun createGamesWebSession(token: String, clubId: String): Result<String> =
        createWebSession(token, clubId).mapCatching { appendClubOsGamesRoute(it, clubId) }
}
