package app.velvilin.client.http

/** How a request participates in the offline cache. */
enum class ClientCacheMode {
    /** Derive safe behavior from the HTTP method and endpoint path. */
    AUTOMATIC,
    /** Keep a successful response and use it only when the transport fails. */
    CACHEABLE,
    /** Fetch live state, then replace the cache entry. */
    REFRESH,
    /** Never read or write cache. */
    NETWORK_ONLY,
}
