/*
 * Snapshot of startup progress that the session replaces wholesale on each change.
 */
package app.velvilin.client.startup

data class NativeStartupState(
    val coreVerified: Boolean = false,
    val enrichmentReady: Boolean = false,
    val progressReady: Boolean = false,
    val playerId: String? = null,
)
