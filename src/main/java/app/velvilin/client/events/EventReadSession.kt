/*
 * Decides whether a feed or details response may still be applied. Each begin call hands out a
 * ticket and remembers it. A response counts only if its ticket is still the remembered one, no
 * mutation is pending for the event and the event was not removed.
 */
package app.velvilin.client.events

class EventReadSession {
    private var serial = 0L
    private var details: EventReadTicket? = null
    private var feed: EventReadTicket? = null
    private val mutations = mutableMapOf<String, Int>()
    private val cancelled = mutableSetOf<String>()
    private var selected: String? = null

    fun select(eventId: String?) {
        if (selected == eventId) return
        selected = eventId
        cancelDetails()
    }

    fun beginFeed(): EventReadTicket? {
        cancelFeed()
        // A feed is refused while any event has a pending mutation.
        if (mutations.isNotEmpty()) return null
        serial += 1
        return EventReadTicket(null, serial).also { feed = it }
    }

    fun beginDetails(eventId: String): EventReadTicket? {
        select(eventId)
        // select only cancels when the event changes, so this extra call also drops an earlier
        // details ticket for the same event.
        cancelDetails()
        if (eventId in mutations || !isVisible(eventId)) return null
        serial += 1
        return EventReadTicket(eventId, serial).also { details = it }
    }

    fun isCurrent(ticket: EventReadTicket): Boolean {
        val id = ticket.eventId
        // Tickets compare by identity, so only the most recent ticket of each kind passes.
        return if (id == null) feed == ticket && mutations.isEmpty()
        else details == ticket && selected == id && id !in mutations && isVisible(id)
    }

    fun acceptsDetails(ticket: EventReadTicket, returnedEventId: String?): Boolean =
        ticket.eventId != null && returnedEventId == ticket.eventId && isCurrent(ticket)

    fun beginMutation(eventId: String) {
        // Counts nest: two begins need two ends before the event is free again.
        mutations[eventId] = (mutations[eventId] ?: 0) + 1
        cancelFeed()
        if (selected == eventId) cancelDetails()
    }

    fun endMutation(eventId: String) {
        val value = (mutations[eventId] ?: 0) - 1
        if (value > 0) mutations[eventId] = value else mutations.remove(eventId)
    }

    fun remove(eventId: String) {
        cancelled += eventId
        cancelFeed()
        if (selected == eventId) select(null)
    }

    fun isVisible(eventId: String): Boolean = eventId !in cancelled

    fun cancelFeed() { feed = null }
    fun cancelDetails() { details = null }
}
