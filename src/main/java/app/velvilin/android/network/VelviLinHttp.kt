/*
 * Wraps AndroidHttpTransport for one base URL and token source, and adds cached, de-duplicated
 * GETs. get asks ClientHttpPolicy for a cache mode and whether the shared cache applies. It then
 * runs the request through AndroidRequestFlights, saves accepted bodies and, on some failures,
 * returns a stored body instead. All other verbs go straight to execute, with no cache or flight
 * sharing.
 */
package app.velvilin.android.network

import app.velvilin.client.http.ClientCacheMode
import app.velvilin.client.http.ClientHttpPolicy
import org.json.JSONObject

class VelviLinHttp(
    private val baseUrl: String = velviLinBackendUrl("https://app.example"),
    private val tokenProvider: () -> String? = { null },
    private val responseCache: AndroidHttpResponseCache? = null,
    private val flights: AndroidRequestFlights = AndroidRequestFlights(),
) {
    // Instances built this way never have a response cache and get their own flight set, so they
    // share nothing with other instances.
    constructor(baseUrl: String, tokenProvider: () -> String?) : this(
        baseUrl = baseUrl,
        tokenProvider = tokenProvider,
        responseCache = null,
        flights = AndroidRequestFlights(),
    )

    // A null token returns this instance and keeps its own provider. Otherwise the copy pins the
    // token but shares responseCache and flights.
    fun withToken(token: String?): VelviLinHttp {
        return if (token == null) {
            this
        } else {
            VelviLinHttp(baseUrl = baseUrl, tokenProvider = { token }, responseCache = responseCache, flights = flights)
        }
    }

    fun get(path: String, requested: ClientCacheMode = ClientCacheMode.AUTOMATIC): String {
        // The token is read once and used for both the flight key and the request, so the two
        // always match.
        val token = tokenProvider()
        // Policy checks ignore the query, but cacheKey keeps it. For "/v1/learning?x=1" the policy
        // sees "/v1/learning", while the key ends in "/v1/learning?x=1".
        val pathOnly = path.substringBefore('?')
        val cacheMode = ClientHttpPolicy.cacheMode(method = "GET", path = pathOnly, requested = requested)
        // The cache is used only for paths the policy marks as public cache; on other paths cache
        // is null, so nothing is saved or loaded.
        val cache = responseCache.takeIf { ClientHttpPolicy.isPublicCache(method = "GET", path = pathOnly) }
        val cacheKey = baseUrl + path
        // Identical concurrent requests share one flight.
        val flightKey = "${cacheKey}|${token.orEmpty()}|$cacheMode"
        return flights.value(flightKey) {
            try {
                val body = execute(path = path, method = "GET", capturedToken = token)
                // When a cache is in use, a body the policy rejects fails as invalid_response
                // before it can be saved.
                if (cache != null && !ClientHttpPolicy.acceptsCacheBody(body)) {
                    throw VelviLinHttpError(statusCode = 200, errorCode = "invalid_response")
                }
                when (cacheMode) {
                    // REFRESH saves fresh bodies but never falls back to a stored one; only
                    // CACHEABLE does.
                    ClientCacheMode.CACHEABLE, ClientCacheMode.REFRESH -> cache?.save(cacheKey, body)
                    else -> Unit
                }
                body
            } catch (error: Exception) {
                // Fall back to a stored body when the failure allows offline use.
                val cached = if (cacheMode == ClientCacheMode.CACHEABLE &&
                    ClientHttpPolicy.mayUseOfflineCache(clientFailure(error))
                ) {
                    cache?.load(cacheKey)?.takeIf(ClientHttpPolicy::acceptsCacheBody)
                } else {
                    null
                }
                cached ?: throw error
            }
        }
    }

    fun getNetworkOnly(
        path: String,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "GET", cancellation = cancellation)

    fun getHtmlNetworkOnly(
        path: String,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "GET", cancellation = cancellation, accept = "text/html")

    fun postJson(
        path: String,
        body: JSONObject,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "POST", body = body, cancellation = cancellation)

    fun putJson(
        path: String,
        body: JSONObject,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "PUT", body = body, cancellation = cancellation)

    fun patchJson(
        path: String,
        body: JSONObject,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "PATCH", body = body, cancellation = cancellation)

    fun deleteJson(path: String, body: JSONObject): String = execute(path = path, method = "DELETE", body = body)

    fun delete(
        path: String,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(path = path, method = "DELETE", cancellation = cancellation)

    fun putBytes(
        path: String,
        bytes: ByteArray,
        contentType: String,
        cancellation: AndroidHttpCancellation? = null,
    ): String = execute(
        path = path,
        method = "PUT",
        bytes = bytes,
        contentType = contentType,
        cancellation = cancellation,
    )

    // The capturedToken default calls tokenProvider on every call, so non-GET methods send
    // whatever token is current at that moment.
    private fun execute(
        path: String,
        method: String,
        body: JSONObject? = null,
        bytes: ByteArray? = null,
        contentType: String = "application/json; charset=utf-8",
        capturedToken: String? = tokenProvider(),
        cancellation: AndroidHttpCancellation? = null,
        accept: String = "application/json",
    ): String = AndroidHttpTransport.execute(
        baseUrl = baseUrl,
        path = path,
        method = method,
        body = body,
        bytes = bytes,
        contentType = contentType,
        capturedToken = capturedToken,
        cancellation = cancellation,
        accept = accept,
    )
}
