package app.velvilin.client.http

/**
 * Identity of one in-flight request for a scope.
 *
 * Flights are compared by object identity rather than value equality, so a
 * stale caller can never complete a newer flight of the same scope.
 */
class RequestFlight(
    val id: Long,
    val scope: String,
)
