/*
 * Filters repeated deliveries of an equal link, remembering only the last accepted link and its
 * time.
 */
package app.velvilin.client.links

class LinkDeliveryGate {
    private var last: ClientLink? = null
    private var receivedAt: Double = Double.NEGATIVE_INFINITY
    fun accept(link: ClientLink, nowSeconds: Double): Boolean {
        if (link.kind == ClientLinkKind.UNKNOWN || !nowSeconds.isFinite()) return false
        // Starts infinite, so the first valid link passes; a clock running backwards makes it
        // negative and re-accepts.
        val delta = nowSeconds - receivedAt
        // Drop the same link delivered again within two seconds
        if (last == link && delta >= 0.0 && delta < 2.0) return false
        last = link; receivedAt = nowSeconds; return true
    }
}
