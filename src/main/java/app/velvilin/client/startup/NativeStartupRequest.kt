/*
 * Ticket for one startup load that callers pass back to complete, fail or cancel it.
 */
package app.velvilin.client.startup

import app.velvilin.client.resources.ResourceRequest

class NativeStartupRequest internal constructor(
    val resource: NativeStartupResource,
    val identity: NativeStartupIdentity,
    val playerId: String?,
    internal val request: ResourceRequest,
)
