/*
 * Signs a user in and loads the current session and profile enrichment, with each call returning a
 * Result. signIn posts credentials and then passes the new token to fetchMe, which reads bootstrap
 * data and can fall back to /v1/me.
 */
package app.velvilin.android.network

import android.os.Build
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.http.ClientCacheMode
import app.velvilin.client.startup.NativeStartupPolicy
import org.json.JSONObject

class VelviLinAuthApi(
    private val http: VelviLinHttp = VelviLinHttp(),
) {
    fun signIn(email: String, password: String): Result<AndroidSession> = runCatching {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("deviceName", "Android ${Build.MODEL}")
        val session = parseSignInSession(http.postJson("/v1/auth/sign-in", body))
        // If the follow-up fetch fails, the bare sign-in session is returned, so signIn fails only
        // when the credential request does.
        fetchMe(session.token).getOrElse { session }
    }

    fun fetchMe(token: String): Result<AndroidSession> = runCatching {
        val authed = http.withToken(token)
        val bootstrap = try {
            authed.get("/v1/me/bootstrap", ClientCacheMode.NETWORK_ONLY)
        } catch (error: VelviLinHttpError) {
            // Only VelviLinHttpError is considered for fallback, and the policy decides from its
            // status and error code. Any other error propagates as a failed Result.
            if (!NativeStartupPolicy.shouldFallbackFromBootstrap(error.statusCode, error.errorCode)) throw error
            return@runCatching parseMeSession(authed.get("/v1/me", ClientCacheMode.NETWORK_ONLY), token)
        }
        parseBootstrapSession(bootstrap, token)
    }

    fun fetchEnrichment(token: String, refresh: Boolean = false): Result<AndroidCurrentUserEnrichment> = runCatching {
        val path = if (refresh) "/v1/me/enrichment?refresh=1" else "/v1/me/enrichment"
        parseCurrentUserEnrichment(
            http.withToken(token).get(path, ClientCacheMode.NETWORK_ONLY),
        )
    }
}
