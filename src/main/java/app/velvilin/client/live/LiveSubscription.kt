/*
 * Token for one start() of a session, compared by identity so that stale callbacks are discarded.
 */
package app.velvilin.client.live

class LiveSubscription(internal val serial: Long)
