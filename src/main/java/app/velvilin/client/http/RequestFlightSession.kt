/*
 * Shares one request per scope between callers. acquire returns the existing flight with isNew set
 * to false, or registers a new flight with the next increasing id. finish releases the scope only
 * for that same flight object.
 */
package app.velvilin.client.http

/** Shares one in-flight request between callers of the same scope. */
class RequestFlightSession {
    private var nextId = 0L
    private val active = mutableMapOf<String, RequestFlight>()

    /** Creates the caller's flight or attaches to the current one. */
    fun acquire(scope: String): RequestFlightAcquisition {
        active[scope]?.let { return RequestFlightAcquisition(it, false) }
        nextId += 1
        val flight = RequestFlight(nextId, scope)
        active[scope] = flight
        return RequestFlightAcquisition(flight, true)
    }

    /**
     * Only the exact object that created the flight may complete it; this
     * rejects stale callers whose scope has since been reused.
     */
    fun finish(flight: RequestFlight): Boolean {
        // This is an identity check: a flight left over from an earlier acquire of the same scope
        // returns false and leaves the newer flight active.
        if (active[flight.scope] !== flight) return false
        active.remove(flight.scope)
        return true
    }
}
