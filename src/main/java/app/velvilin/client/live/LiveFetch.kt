/*
 * Pairs a subscription with an optional afterSequence; constructible only within this module.
 */
package app.velvilin.client.live

class LiveFetch internal constructor(internal val subscription: LiveSubscription, val afterSequence: Int?)
