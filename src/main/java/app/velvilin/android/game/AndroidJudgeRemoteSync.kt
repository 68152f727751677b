/*
 * Stores each judge change in an outbox for the current owner, then sends the outbox to the server
 * one entry at a time. schedule, patchLive, discardGame and saveAndFlush write to the outbox
 * first, and queue then arms a timer through runAfter that later calls flush. flush takes the
 * first pending entry and runs transmit inside deliver, which starts a new thread by default. The
 * receipt is acknowledged back into the outbox inside notify, and the next entry is queued from
 * there. stop bumps generation and sets stopped, so late results are dropped, and every visible
 * change reaches onState through publish.
 */
package app.velvilin.android.game

import android.content.Context
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile

class AndroidJudgeRemoteSync internal constructor(
    private val save: (SportsMafiaGameSnapshot, String, String, Boolean) -> Result<Unit>,
    private val ownerUserId: () -> String?,
    private val delayMs: Long = 350L, private val runAfter: (Long, () -> Unit) -> Unit,
    private val deliver: (() -> Unit) -> Unit = { Thread(it).start() },
    private val patchBroadcast: (String, String?, Boolean?) -> Result<Unit> = { _, _, _ -> Result.success(Unit) },
    private val notify: (() -> Unit) -> Unit = { it() }, private val outbox: AndroidJudgeSyncOutbox = AndroidJudgeSyncOutbox(),
    private val postEvent: (String, AndroidJudgeLiveEvent) -> Result<Unit> = { _, _ -> Result.success(Unit) },
    private val cancelScheduled: () -> Unit = {}, private val cancelWork: () -> Unit = {},
    private val deleteGame: (String) -> Result<Unit> = { Result.success(Unit) },
    private val fetchServerTime: () -> Result<app.velvilin.android.network.VelviLinBroadcastClock> = {
        Result.failure(IllegalStateException("Broadcast clock unavailable"))
    },
    private val saveWithRuntime: (
        SportsMafiaGameSnapshot, String, String, Boolean, app.velvilin.android.network.VelviLinBroadcastRuntime,
    ) -> Result<Unit> = { _, _, _, _, _ -> Result.failure(IllegalStateException("Broadcast runtime writer unavailable")) },
) {
    // When set and returning false for a snapshot, captureRuntime drops any stored runtime for
    // that snapshot id; null treats every snapshot as eligible.
    @Volatile private var runtimeEligibility: ((SportsMafiaGameSnapshot) -> Boolean)? = null
    fun setRuntimeEligibility(eligible: (SportsMafiaGameSnapshot) -> Boolean) { runtimeEligibility = eligible }

    // With null, no runtime is captured and transmit always falls back to save.
    @Volatile private var runtimeSource: ((SportsMafiaGameSnapshot) -> app.velvilin.android.network.VelviLinBroadcastRuntime)? = null
    fun setRuntimeSource(source: (SportsMafiaGameSnapshot) -> app.velvilin.android.network.VelviLinBroadcastRuntime) { runtimeSource = source }

    // Read once at construction; later ownerUserId() calls are compared against it to detect an
    // account switch while a send is running.
    private val owner = ownerUserId()
    private val delivery = app.velvilin.client.judge.JudgeDeliverySession(owner)
    private val snapshotWaiters = AndroidJudgeSnapshotWaiters()
    // Keyed by snapshot id and holding the snapshot together with its runtime, so transmit can
    // tell whether the runtime belongs to the exact snapshot being sent.
    private val runtimeCaptures =
        java.util.concurrent.ConcurrentHashMap<String, Pair<SportsMafiaGameSnapshot, app.velvilin.android.network.VelviLinBroadcastRuntime>>()
    var flushedCount = 0
        private set

    // flush copies this before sending; stop increments it, so checkOwner and the completion block
    // reject any send started earlier.
    @Volatile private var generation = 0L

    @Volatile private var stopped = false
    // Starts true when the outbox reported a load error.
    var hasError = outbox.loadError != null
        private set
    val canSync get() = delivery.canDeliver(ownerUserId())
    // Zero when there was no owner at construction.
    val pendingCount get() = owner?.let(outbox::pending)?.size ?: 0
    val isSyncing get() = delivery.isSyncing
    private var onState: (() -> Unit)? = null
    fun setOnState(listener: () -> Unit) { onState = listener }

    fun schedule(snapshot: SportsMafiaGameSnapshot) {
        if (!canSync) return
        captureRuntime(snapshot)
        // persist returns false when the outbox write throws, and then nothing is queued because
        // nothing was stored.
        persist { outbox.enqueue(owner!!, snapshot) } || return
        queue(delayMs)
    }

    fun saveAndFlush(
        snapshot: SportsMafiaGameSnapshot,
        completion: (Result<Unit>) -> Unit,
    ): AutoCloseable {
        // The capture is stored before the waiter enqueues the snapshot, so the runtime matches
        // what is sent.
        if (canSync) captureRuntime(snapshot)
        return snapshotWaiters.saveAndFlush(
            snapshot, completion, canSync, { persist { outbox.enqueue(owner!!, snapshot) } }, ::flush, notify,
        )
    }

    fun patchLive(gameId: String, liveStatus: String? = null, rolesVisible: Boolean? = null) {
        if (!canSync) return
        persist { outbox.patch(owner!!, gameId, liveStatus, rolesVisible) } || return
        // Patches go out with no delay, unlike snapshots, which wait delayMs.
        queue(0)
    }

    fun discardGame(gameId: String): Boolean {
        if (!canSync || owner == null) return false
        persist { outbox.discard(owner, gameId) } || return false
        queue(0)
        return true
    }

    fun resume() {
        if (canSync) queue(0)
        publish()
    }

    fun flush() {
        // A pending timer is cancelled even if this call returns early, so a second flush cannot
        // start from it.
        invalidateScheduled()
        if (!canSync || isSyncing) return
        // Only the head entry is sent; the rest wait until the completion block queues again.
        val entry = outbox.pending(owner!!).firstOrNull() ?: return
        val started = generation
        val ticket = delivery.issue("worker", entry.gameId, ownerUserId()) ?: return
        // The session may refuse to issue or start a ticket, and in that case nothing is sent.
        if (!delivery.start(ticket, ownerUserId())) return
        publish()
        deliver {
            val acknowledgement = transmit(entry, started)
            notify {
                // A stop or restart during the send discards this result without touching the
                // outbox.
                if (stopped || generation != started) return@notify
                // After an account switch, the entry stays pending, the ticket ends as an error
                // and all snapshot waiters fail.
                if (ownerUserId() != owner) {
                    delivery.finish(ticket, ownerUserId(), failed = true)
                    snapshotWaiters.failAll(IllegalStateException("Judge account changed before sync completed"))
                    publish()
                    return@notify
                }
                flushedCount += 1
                val acknowledged = persist {
                    outbox.acknowledge(entry, acknowledgement)
                }
                // A failed outbox write counts as an error just like a failed send.
                hasError = !acknowledged || acknowledgement.error != null
                delivery.finish(ticket, ownerUserId(), hasError)
                // Whatever of this game is still pending after the acknowledgement, or null when
                // it has left the outbox.
                val completedEntry = owner?.let { currentOwner ->
                    outbox.pending(currentOwner).firstOrNull { it.gameId == entry.gameId }
                }
                snapshotWaiters.complete(entry, completedEntry, acknowledgement, acknowledged)
                publish()
                // Failures wait for the session's retry delay; successes move straight on to the
                // next entry.
                if (pendingCount > 0) queue(if (hasError) retryDelay() else 0)
            }
        }
    }

    fun flushOnExit() {
        // Cleared first so this final flush never calls back into the departing observer.
        onState = null
        flush()
    }

    fun stop() {
        stopped = true
        generation += 1
        invalidateScheduled()
        cancelWork()
        delivery.stop()
        snapshotWaiters.failAll(IllegalStateException("Judge sync owner stopped"))
        onState = null
    }

    private fun transmit(entry: AndroidJudgeSyncEntry, generation: Long): AndroidJudgeSyncReceipt {
        // Delete entries only delete; any snapshot, patch or events they carry are not sent.
        if (entry.deletePending) {
            val result = runCatching {
                checkOwner(generation, entry)
                deleteGame(entry.gameId).getOrThrow()
            }
            return AndroidJudgeSyncReceipt(
                deleteSaved = result.isSuccess, error = result.exceptionOrNull(),
            )
        }
        // runCatching stops at the first failure, so the receipt lists only finished steps. For
        // example, if the snapshot is saved and the second of three events fails, the receipt has
        // snapshotComplete true and the first event id.
        var snapshotComplete = false
        var patchComplete = false
        val acknowledgedEvents = linkedSetOf<String>()
        val result = runCatching {
            if (entry.snapshotPending) {
                // The thrown CancellationException is caught by runCatching and reported as the
                // receipt's error.
                checkOwner(generation, entry)
                val snapshot = requireNotNull(entry.snapshot)
                // Only a runtime captured for this exact snapshot is sent along with it.
                val capture = runtimeCaptures[snapshot.id]?.takeIf { it.first == snapshot }?.second
                // The runtime is sent only when the server clock fetch succeeds; otherwise the
                // plain save path is used.
                val runtime = capture?.let { broadcast ->
                    fetchServerTime().getOrNull()?.let { clock ->
                        broadcast.copy(capturedAtMs = clock.serverNowMs, clockUncertaintyMs = clock.uncertaintyMs)
                    }
                }
                if (runtime != null) {
                    saveWithRuntime(snapshot, entry.owner, entry.status, entry.rolesVisible, runtime).getOrThrow()
                } else {
                    save(snapshot, entry.owner, entry.status, entry.rolesVisible).getOrThrow()
                }
                // This two-argument remove deletes the entry only if it still holds this same
                // pair, so a newer capture stored during the send survives.
                capture?.let { runtimeCaptures.remove(snapshot.id, snapshot to it) }
                snapshotComplete = true
            }
            if (entry.patchPending) {
                checkOwner(generation, entry)
                patchBroadcast(entry.gameId, entry.status, entry.rolesVisible).getOrThrow()
                patchComplete = true
            }
            entry.events.forEach { event ->
                checkOwner(generation, entry)
                postEvent(entry.gameId, event).getOrThrow()
                acknowledgedEvents += event.clientEventId
            }
        }
        return AndroidJudgeSyncReceipt(
            snapshotComplete, patchComplete, eventIds = acknowledgedEvents, error = result.exceptionOrNull(),
        )
    }

    private fun checkOwner(generation: Long, entry: AndroidJudgeSyncEntry) {
        if (stopped || this.generation != generation || ownerUserId() != entry.owner) throw CancellationException()
    }

    private fun queue(delay: Long) {
        // A null token means no timer is armed, but observers are still notified.
        val scheduled = delivery.schedule(ownerUserId(), pendingCount > 0)
        if (scheduled == null) {
            publish()
            return
        }
        // consumeSchedule lets only the still-current token trigger flush; a cancelled or
        // superseded timer does nothing.
        runAfter(delay) { if (delivery.consumeSchedule(scheduled)) flush() }
        publish()
    }

    private fun captureRuntime(snapshot: SportsMafiaGameSnapshot) {
        val source = runtimeSource
        if (source == null || runtimeEligibility?.invoke(snapshot) == false) {
            runtimeCaptures.remove(snapshot.id)
            return
        }
        // An exception from the source is treated the same as having no capture.
        val capture = runCatching { source(snapshot) }.getOrNull()
        if (capture == null) runtimeCaptures.remove(snapshot.id) else runtimeCaptures[snapshot.id] = snapshot to capture
    }

    private fun invalidateScheduled() {
        delivery.cancelSchedule()
        cancelScheduled()
    }

    private fun retryDelay() = delivery.retryDelayMillis()
    // Returns true on success; on failure it sets hasError and publishes before returning false.
    private fun persist(change: () -> Unit) = runCatching(change).onFailure {
        hasError = true
        publish()
    }.isSuccess

    private fun publish() {
        notify {
            // After stop, publish is silent even if notify runs later.
            if (stopped) return@notify
            onState?.invoke()
        }
    }

    companion object {
        /**
         * Passes the application context rather than the given one.
         */
        fun create(context: Context) =
            AndroidJudgeSyncRuntime.create(context.applicationContext)
    }
}
