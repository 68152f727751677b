/*
 * Marks one read request; a null event id means a feed read.
 */
package app.velvilin.client.events

class EventReadTicket(val eventId: String?, internal val serial: Long)
