/*
 * Gates Judge outbox deliveries for one fixed owner. issue hands out a per-channel ticket, start
 * marks it as sending, and finish retires it and updates the failure count that drives
 * retryDelayMillis. Every step rechecks accepts, which requires that the session is not stopped,
 * the game is not deleted, the current owner matches, and the ticket is still the latest for its
 * channel. schedule and consumeSchedule draw from the same serial counter to hand out one timer
 * token at a time. stop disables all of it for good.
 */
package app.velvilin.client.judge

/**
 * One local Judge sync coordinator.
 *
 * A game owns multiple delivery channels. A channel has at most one network
 * ticket; replacing or cancelling it invalidates the ticket. A captured
 * ticket is accepted only while both the game and authenticated owner still
 * match.
 */
class JudgeDeliverySession(
    private val owner: String?,
) {
    private var serial = 0L
    private var failures = 0
    private var stopped = false
    private var scheduled: Long? = null
    private val tickets = linkedMapOf<String, JudgeDeliveryTicket>()
    private val sending = mutableSetOf<JudgeDeliveryTicket>()
    private val deleted = mutableSetOf<String>()

    val isSyncing: Boolean get() = sending.isNotEmpty()

    fun canDeliver(currentOwner: String?): Boolean =
        !stopped && !owner.isNullOrBlank() && currentOwner == owner

    fun canSendGame(gameId: String, currentOwner: String?): Boolean =
        canDeliver(currentOwner) && gameId !in deleted

    /** Replaces only this exact channel and its network work. */
    fun issue(
        channel: String,
        gameId: String,
        currentOwner: String?,
    ): JudgeDeliveryTicket? {
        if (!canSendGame(gameId, currentOwner)) return null
        cancel(channel)
        // canSendGame above already rejected a null or blank owner, so this assertion cannot
        // throw.
        val currentOwner = owner!!
        serial += 1
        return JudgeDeliveryTicket(channel, gameId, currentOwner, serial)
            .also { tickets[channel] = it }
    }

    fun accepts(
        ticket: JudgeDeliveryTicket,
        currentOwner: String?,
    ): Boolean = canSendGame(ticket.gameId, currentOwner)
        && ticket.owner == owner
        && tickets[ticket.channel] === ticket

    fun start(
        ticket: JudgeDeliveryTicket,
        currentOwner: String?,
    ): Boolean =
        if (accepts(ticket, currentOwner)) {
            sending += ticket
            true
        } else false

    /**
     * Success resets backoff. Failure increments it. Only a still-accepted
     * completion may remove the current ticket; stale completions change
     * neither state nor backoff.
     */
    fun finish(
        ticket: JudgeDeliveryTicket,
        currentOwner: String?,
        failed: Boolean,
    ): Boolean {
        // The ticket leaves sending before the acceptance check, so a stale ticket also stops
        // counting toward isSyncing.
        sending -= ticket
        if (!accepts(ticket, currentOwner)) return false
        tickets.remove(ticket.channel)
        // The count is capped at 6, and retryDelayMillis clamps its exponent at 5, so the delay
        // tops out at 30 seconds.
        failures = if (failed) (failures + 1).coerceAtMost(6) else 0
        return true
    }

    fun schedule(
        currentOwner: String?,
        hasPending: Boolean,
    ): Long? {
        // Only one token is handed out at a time, and none while a delivery is sending; each token
        // is a fresh serial, so an old or cancelled token never matches scheduled again.
        if (
            !canDeliver(currentOwner) ||
            !hasPending ||
            scheduled != null ||
            isSyncing
        ) return null
        serial += 1
        scheduled = serial
        return serial
    }

    fun consumeSchedule(token: Long): Boolean {
        if (stopped || scheduled != token) return false
        scheduled = null
        return true
    }

    fun cancelSchedule() {
        scheduled = null
    }

    fun cancel(channel: String) {
        tickets.remove(channel)?.let { sending -= it }
    }

    /** Cancels the game's tickets and blocks new ones until [restoreGame]. */
    fun deleteGame(gameId: String) {
        deleted += gameId
        // The channels are copied into a list first, so cancel never modifies tickets while it is
        // being iterated.
        tickets.values
            .filter { it.gameId == gameId }
            .map { it.channel }
            .forEach(::cancel)
    }

    fun restoreGame(gameId: String) {
        deleted -= gameId
    }

    fun stop() {
        stopped = true
        scheduled = null
        tickets.clear()
        sending.clear()
    }

    fun retryDelayMillis(): Long = JudgeQueuePolicy.retryDelayMillis(failures)
}
