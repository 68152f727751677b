/*
 * Stateless startup rules: when a bootstrap reply permits fallback, and which deferred loads may
 * begin.
 */
package app.velvilin.client.startup

object NativeStartupPolicy {
    fun shouldFallbackFromBootstrap(status: Int, errorCode: String?): Boolean =
        status == 404 && errorCode == "not_found"

    fun mayStartDeferred(
        resource: NativeStartupResource,
        coreVerified: Boolean,
        isAuthenticated: Boolean,
        playerId: String?,
    ): Boolean = when (resource) {
        NativeStartupResource.CORE -> false
        NativeStartupResource.ENRICHMENT -> coreVerified && isAuthenticated
        NativeStartupResource.PROGRESS -> coreVerified && isAuthenticated && !playerId.isNullOrBlank()
    }
}
