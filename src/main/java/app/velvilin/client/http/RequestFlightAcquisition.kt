package app.velvilin.client.http

/** The acquired flight and whether [RequestFlightSession.acquire] created it. */
class RequestFlightAcquisition(
    val flight: RequestFlight,
    /** false means a previous caller owns the network operation. */
    val isNew: Boolean,
)
