/*
 * Tracks callers waiting for a game snapshot to finish syncing and resolves each one at most once,
 * because a waiter is removed from the list before its callback runs. saveAndFlush checks that
 * syncing is possible, registers a waiter, persists the queue through enqueue and then calls
 * flush. complete later matches waiters by game id against the synced entry and its receipt, while
 * failAll drains every waiter with one error. The waiters list is shared under lock, and
 * completions always run after the lock is released.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

internal class AndroidJudgeSnapshotWaiters {
    private data class Waiter(
        val snapshot: SportsMafiaGameSnapshot,
        val completion: (Result<Unit>) -> Unit
    )

    private val lock = Any()
    private val waiters = mutableListOf<Waiter>()

    /** Registers a waiter, saves the sync queue, then flushes it. */
    fun saveAndFlush(
        snapshot: SportsMafiaGameSnapshot,
        completion: (Result<Unit>) -> Unit,
        canSync: Boolean,
        enqueue: () -> Boolean,
        flush: () -> Unit,
        notify: (() -> Unit) -> Unit
    ): AutoCloseable {
        if (!canSync) {
            return reportFailure(
                completion = completion,
                notify = notify,
                message = "Judge account is unavailable"
            )
        }
        /**
         * Registering before enqueue and flush means a completion that arrives during flush() can
         * already find this waiter.
         */
        val registration = register(snapshot, completion)
        val persisted = enqueue()
        if (!persisted) {
            // Closing removes the waiter, so the failure reported below is the only result this
            // caller receives.
            registration.close()
            return reportFailure(
                completion = completion,
                notify = notify,
                message = "Could not save the sync queue"
            )
        }
        flush()
        return registration
    }

    fun register(
        snapshot: SportsMafiaGameSnapshot,
        completion: (Result<Unit>) -> Unit
    ): AutoCloseable {
        val waiter = Waiter(snapshot, completion)
        synchronized(lock) { waiters += waiter }
        return AutoCloseable {
            synchronized(lock) { waiters.remove(waiter) }
        }
    }

    fun complete(
        entry: AndroidJudgeSyncEntry,
        pendingGame: AndroidJudgeSyncEntry?,
        receipt: AndroidJudgeSyncReceipt,
        persisted: Boolean
    ) {
        // Waiters for other games are left alone, and a matching waiter is resolved only when one
        // of the branches below applies. Otherwise it stays registered for a later completion.
        val completed = synchronized(lock) {
            val ready = waiters
                .filter { it.snapshot.id == entry.gameId }
                .mapNotNull { waiter ->
                    val result = when {
                        !persisted -> Result.failure(
                            IllegalStateException("Could not save sync receipt")
                        )
                        receipt.error != null -> Result.failure(receipt.error)
                        // A different snapshot still pending for the game means the waited-for
                        // state was superseded, so it fails. For example, a waiter holding A with
                        // B pending gets a failure.
                        pendingGame?.snapshot != null &&
                            pendingGame.snapshot != waiter.snapshot -> Result.failure(
                            IllegalStateException("Game changed before sync completed")
                        )
                        // Success needs the synced entry to carry exactly this snapshot and
                        // nothing still pending for the game. The receipt must also have saved the
                        // snapshot, or the entry must have had no snapshot pending.
                        entry.snapshot == waiter.snapshot &&
                            pendingGame == null &&
                            (receipt.snapshotSaved || !entry.snapshotPending) ->
                            Result.success(Unit)
                        else -> return@mapNotNull null
                    }
                    waiter to result
                }
            waiters.removeAll(ready.map { it.first }.toSet())
            ready
        }
        // runCatching keeps one throwing callback from stopping the remaining ones.
        completed.forEach { (waiter, result) -> runCatching { waiter.completion(result) } }
    }

    fun failAll(error: Throwable) {
        val pending = synchronized(lock) {
            waiters.toList().also { waiters.clear() }
        }
        pending.forEach { waiter -> runCatching { waiter.completion(Result.failure(error)) } }
    }

    /** Reports the failure through [notify] and returns a registration that does nothing on close. */
    private fun reportFailure(
        completion: (Result<Unit>) -> Unit,
        notify: (() -> Unit) -> Unit,
        message: String
    ): AutoCloseable {
        notify { completion(Result.failure(IllegalStateException(message))) }
        return AutoCloseable { }
    }
}
