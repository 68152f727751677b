/*
 * Ticket for one fetch, accepted by a session only while it is that session's active object.
 */
package app.velvilin.client.resources

class ResourceRequest internal constructor(
    val key: String,
    val offset: Int,
    val kind: ResourceRequestKind,
    internal val serial: Long,
)
