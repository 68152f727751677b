/*
 * Pairs a caller-defined payload with the metadata the session filters, orders and merges on.
 */
package app.velvilin.client.live

class LiveRecord<T : Any>(val payload: T, val info: LiveEventInfo)
