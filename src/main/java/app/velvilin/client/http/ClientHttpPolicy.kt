/*
 * Decides, from the HTTP method, path, status and the body's JSON error field, how the client
 * classifies failures, when it may cache or fall back to cached data, and when a session or
 * pending write is affected. Every method is a pure function. errorCode supplies the code that
 * failure, invalidatesSession and rejectsCredentialsForRequest take. The kind that failure returns
 * then feeds mayUseOfflineCache.
 */
package app.velvilin.client.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure, platform-independent rules shared by the HTTP client.
 */
object ClientHttpPolicy {

    /** The non-blank string `error` field of a JSON object body, or null. */
    fun errorCode(body: String): String? =
        runCatching {
            // Any parse exception or non-object root yields null through runCatching, so a
            // malformed body reads as having no code.
            val root = Json.parseToJsonElement(body) as? JsonObject
            root?.get("error")
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()

    /** Only a JSON object without an error envelope may become cached data. */
    fun acceptsCacheBody(body: String): Boolean =
        runCatching {
            val root = Json.parseToJsonElement(body) as? JsonObject
            // An array, a primitive or an unparsable body is refused, and so is an object carrying
            // an error key of any value, even null or blank.
            root != null && !root.containsKey("error")
        }.getOrDefault(false)

    /**
     * Any 401 counts on any path, and user_not_found counts with any status, unlike
     * rejectsCredentialsForRequest, which limits both to the session endpoints.
     */
    fun invalidatesSession(status: Int, code: String?): Boolean =
        status == 401 || code == "authentication_required" ||
            code == "user_not_found"

    /** Only the session endpoints can prove that the credentials were rejected. */
    fun rejectsCredentialsForRequest(status: Int, code: String?, path: String): Boolean {
        // The query string and trailing slashes are dropped before matching, so "/v1/me/?x=1"
        // becomes "/v1/me".
        val endpoint = path
            .substringBefore('?')
            .trimEnd('/')
        return (endpoint == "/v1/me" ||
            endpoint == "/v1/me/bootstrap") && (
                status == 401 && code in
                    setOf(
                        "authentication_required",
                        "invalid_session",
                        "session_expired",
                        "session_revoked",
                    ) ||
                    status == 404 && code == "user_not_found"
                )
    }

    fun failure(
        status: Int,
        code: String?,
        transport: Boolean,
        cancelled: Boolean,
    ): ClientFailureKind = when {
        // Order matters: cancellation wins over everything, and a 401 maps to AUTHENTICATION
        // before the 4xx range is reached; for example 429 gives RATE_LIMITED, 408 gives TRANSIENT
        // and 422 gives VALIDATION.
        cancelled -> ClientFailureKind.CANCELLED
        code == "invalid_response" -> ClientFailureKind.INVALID_RESPONSE
        invalidatesSession(status, code) ->
            ClientFailureKind.AUTHENTICATION
        status == 403 -> ClientFailureKind.FORBIDDEN
        status == 409 -> ClientFailureKind.CONFLICT
        status == 429 -> ClientFailureKind.RATE_LIMITED
        status == 408 || status in 500..599 ->
            ClientFailureKind.TRANSIENT
        status in 400..499 -> ClientFailureKind.VALIDATION
        // Reached only when status lies outside 400..599 and no earlier case matched.
        transport -> ClientFailureKind.TRANSPORT
        else -> ClientFailureKind.UNKNOWN
    }

    /** A server response is authoritative; cache is only transport fallback. */
    fun mayUseOfflineCache(kind: ClientFailureKind): Boolean =
        kind == ClientFailureKind.TRANSPORT

    fun cacheMode(
        method: String,
        path: String,
        requested: ClientCacheMode,
    ): ClientCacheMode = when {
        // Non-GET requests bypass the cache even when a mode was requested, while an explicit
        // non-automatic mode on a GET is honoured even for live paths.
        method.uppercase() != "GET" -> ClientCacheMode.NETWORK_ONLY
        requested != ClientCacheMode.AUTOMATIC -> requested
        isLivePath(path) -> ClientCacheMode.NETWORK_ONLY
        else -> ClientCacheMode.CACHEABLE
    }

    /** The live-game list and event streams, which are never cached automatically. */
    fun isLivePath(path: String): Boolean =
        path.endsWith("/v1/live-games") || path.contains("/events")

    /**
     * Live paths are excluded first even when they also match a public pattern, such as a path
     * under /v1/clubs/ that contains /events.
     */
    fun isPublicCache(method: String, path: String): Boolean =
        method.uppercase() == "GET" && !isLivePath(path) && (
            path.endsWith("/v1/glossary") ||
                path.endsWith("/v1/training-tasks") ||
                path.endsWith("/v1/master-classes") ||
                path.endsWith("/v1/learning") ||
                path.endsWith("/v1/stats/leaderboards") ||
                path.endsWith("/v1/players") ||
                path.contains("/v1/learning/") ||
                path.contains("/v1/clubs/")
            )

    /** Empty tokens are explicitly unauthenticated, never a dangling header. */
    fun authorizationHeader(token: String?): String? =
        token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    /** Only a definite client-error rejection may discard a pending write. */
    fun keepsPendingWrite(status: Int): Boolean =
        status < 400 || status >= 500 || status == 408 || status == 429
}
