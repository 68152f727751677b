package app.velvilin.client.judge

/** An opaque-to-callers capability that validates a delivery attempt. */
class JudgeDeliveryTicket internal constructor(
    val channel: String,
    val gameId: String,
    internal val owner: String,
    internal val serial: Long,
)
