/*
 * A load ticket bound to its query and compared by identity, not value.
 */
package app.velvilin.client.history

class HistoryRequest internal constructor(val query: HistoryQuery, internal val serial: Long)
