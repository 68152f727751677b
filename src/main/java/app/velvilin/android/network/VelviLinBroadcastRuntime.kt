/*
 * Immutable broadcast update holding protocol, update, epoch and speech identifiers, an optional
 * speaker, remaining time at the anchor, pause state, and capture time with clock uncertainty.
 */
package app.velvilin.android.network

data class VelviLinBroadcastRuntime(
    val protocolVersion: Int,
    val updateId: String,
    val writerEpoch: String,
    val clientRuntimeRevision: Int,
    val speechInstanceId: String,
    val speakerId: String?,
    val remainingAtAnchorMs: Int,
    val paused: Boolean,
    val capturedAtMs: Long,
    val clockUncertaintyMs: Int,
)
