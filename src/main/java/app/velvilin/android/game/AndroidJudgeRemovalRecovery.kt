/*
 * Keeps one stored checkpoint of the game, its paused timer and recent phase history so a Judge
 * removal can be undone. capture writes the pre-removal state, complete adds the post-removal game
 * as expectedAfter, and restoreIfCurrent returns the pre-removal state while the current game
 * still decodes equal to that recorded game. Every read and write passes size, schema and game-id
 * checks. Any failure wipes the stored checkpoint rather than leaving a partial one.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaSnapshotCodec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable checkpoint of the game, paused timer and phase history taken before
 * a Judge removal. It can be restored only after [complete] has recorded the
 * post-removal game and while the current game still equals that snapshot.
 */
internal class AndroidJudgeRemovalRecovery(private val storage: AndroidJudgeRemovalRecoveryStorage) {
    /**
     * On-disk shape: snapshots stay codec-encoded strings and timers stay the int lists from
     * checkpoint(), so they are decoded only during validation in read. expectedAfter stays null
     * until complete runs.
     */
    private data class DiskCheckpoint(
        val schema: Int,
        val gameId: String,
        val beforeGame: String,
        val timer: List<Int>,
        val phaseHistory: List<DiskPhase>,
        val expectedAfter: String? = null,
    )

    private data class DiskPhase(
        val game: String,
        val timer: List<Int>,
    )

    fun capture(
        game: SportsMafiaGameSnapshot,
        timer: AndroidJudgeTimerState,
        history: List<AndroidJudgePhaseCheckpoint>,
    ): Boolean {
        /**
         * A history entry from another game would make the checkpoint inconsistent, so any earlier
         * stored checkpoint is wiped as well.
         */
        if (history.any { it.game.id != game.id }) {
            clear()
            return false
        }
        /**
         * Timers are stored paused so a restore never resumes a running clock. Only the last 8
         * phases are kept, the same limit decode enforces.
         */
        val checkpoint = DiskCheckpoint(
            schema = 1,
            gameId = game.id,
            beforeGame = SportsMafiaSnapshotCodec.encodeSnapshot(game),
            timer = timer.withPause(true).checkpoint().toList(),
            phaseHistory = history.takeLast(8).map { phase ->
                DiskPhase(
                    game = SportsMafiaSnapshotCodec.encodeSnapshot(phase.game),
                    timer = phase.timer.withPause(true).checkpoint().toList(),
                )
            },
        )
        return write(checkpoint)
    }

    fun complete(after: SportsMafiaGameSnapshot): Boolean {
        // Without a prior capture there is nothing to complete. A game-id mismatch means the
        // removal finished on another game, so the checkpoint is discarded.
        val checkpoint = read() ?: return false
        if (checkpoint.gameId != after.id) {
            clear()
            return false
        }
        return write(
            checkpoint.copy(
                expectedAfter = SportsMafiaSnapshotCodec.encodeSnapshot(after),
            ),
        )
    }

    fun restoreIfCurrent(current: SportsMafiaGameSnapshot): AndroidJudgeRemovalRecoverySnapshot? {
        val checkpoint = read() ?: return null
        return runCatching {
            // These return-null exits leave restoreIfCurrent directly, so a checkpoint that is not
            // yet completed or does not match keeps its stored copy. Only decode or timer
            // exceptions reach onFailure and clear storage.
            val expected = checkpoint.expectedAfter ?: return null
            // Full equality means any change after the removal, such as a later phase advance,
            // makes the checkpoint unrestorable.
            if (checkpoint.gameId != current.id ||
                SportsMafiaSnapshotCodec.decodeSnapshot(expected) != current
            ) {
                return null
            }
            AndroidJudgeRemovalRecoverySnapshot(
                game = SportsMafiaSnapshotCodec.decodeSnapshot(checkpoint.beforeGame),
                timer = AndroidJudgeTimerState.restore(checkpoint.timer.toIntArray())
                    ?.withPause(true)
                    ?: error("bad_timer"),
                phaseHistory = checkpoint.phaseHistory.map { phase ->
                    AndroidJudgePhaseCheckpoint(
                        game = SportsMafiaSnapshotCodec.decodeSnapshot(phase.game),
                        timer = AndroidJudgeTimerState.restore(phase.timer.toIntArray())
                            ?.withPause(true)
                            ?: error("bad_history_timer"),
                    )
                },
            )
        }.onFailure {
            storage.clear()
        }.getOrNull()
    }

    fun onGameSaved(game: SportsMafiaGameSnapshot) {
        val checkpoint = read() ?: return
        // A checkpoint still waiting for complete survives saves. Once complete has run, the next
        // save of any game removes it.
        if (checkpoint.expectedAfter != null) clear()
    }

    fun invalidate() {
        clear()
    }

    private fun read(): DiskCheckpoint? {
        // If reading storage fails, the checkpoint is cleared and null is returned, so callers
        // treat a broken store as having no checkpoint.
        val raw = runCatching { storage.read() }.onFailure {
            clear()
        }.getOrNull() ?: return null
        // The limit is counted in UTF-8 bytes, not chars. It is 512 * 1024 = 524,288 bytes.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_CHECKPOINT_BYTES) {
            clear()
            return null
        }
        // This checks everything restoreIfCurrent later decodes: schema 1, a non-blank id, every
        // snapshot belonging to gameId, and every timer restorable. A failed require or any decode
        // exception clears the file.
        return runCatching {
            val checkpoint = decode(raw)
            require(checkpoint.schema == 1)
            require(checkpoint.gameId.isNotBlank())
            val before = SportsMafiaSnapshotCodec.decodeSnapshot(checkpoint.beforeGame)
            require(before.id == checkpoint.gameId)
            require(AndroidJudgeTimerState.restore(checkpoint.timer.toIntArray()) != null)
            checkpoint.phaseHistory.forEach { phase ->
                val historical = SportsMafiaSnapshotCodec.decodeSnapshot(phase.game)
                require(historical.id == checkpoint.gameId)
                require(AndroidJudgeTimerState.restore(phase.timer.toIntArray()) != null)
            }
            checkpoint.expectedAfter?.let {
                require(SportsMafiaSnapshotCodec.decodeSnapshot(it).id == checkpoint.gameId)
            }
            checkpoint
        }.onFailure {
            clear()
        }.getOrNull()
    }

    /**
     * The checkpoint is encoded, checked against the size cap, then written. On any failure the
     * stored checkpoint is cleared instead of being kept from an earlier write.
     */
    private fun write(checkpoint: DiskCheckpoint): Boolean {
        val raw = runCatching {
            encode(checkpoint)
        }.getOrElse {
            clear()
            return false
        }
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_CHECKPOINT_BYTES) {
            clear()
            return false
        }
        return runCatching {
            storage.write(raw)
            true
        }.getOrElse {
            clear()
            false
        }
    }

    /**
     * A missing expectedAfter is written as JSON null, so decode can tell it apart with isNull.
     */
    private fun encode(checkpoint: DiskCheckpoint): String =
        JSONObject()
            .put("schema", checkpoint.schema)
            .put("gameId", checkpoint.gameId)
            .put("beforeGame", checkpoint.beforeGame)
            .put("timer", JSONArray(checkpoint.timer))
            .put(
                "phaseHistory",
                JSONArray(
                    checkpoint.phaseHistory.map { phase ->
                        JSONObject()
                            .put("game", phase.game)
                            .put("timer", JSONArray(phase.timer))
                    },
                ),
            )
            .put("expectedAfter", checkpoint.expectedAfter ?: JSONObject.NULL)
            .toString()

    private fun decode(raw: String): DiskCheckpoint {
        val json = JSONObject(raw)
        val history = json.getJSONArray("phaseHistory")
        // This rejects histories longer than capture ever writes.
        require(history.length() <= 8)
        return DiskCheckpoint(
            schema = json.getInt("schema"),
            gameId = json.getString("gameId"),
            beforeGame = json.getString("beforeGame"),
            timer = json.decodeTimer(),
            phaseHistory = (0 until history.length()).map { i ->
                val item = history.getJSONObject(i)
                DiskPhase(
                    game = item.getString("game"),
                    timer = item.decodeTimer(),
                )
            },
            expectedAfter = if (json.isNull("expectedAfter")) {
                null
            } else {
                json.getString("expectedAfter")
            },
        )
    }

    /**
     * Clearing is best-effort: storage errors are swallowed so the failure paths that call it
     * never throw.
     */
    private fun clear() {
        runCatching { storage.clear() }
    }

    private fun JSONObject.decodeTimer(): List<Int> {
        val timer = getJSONArray("timer")
        return (0 until timer.length()).map { timer.getInt(it) }
    }

    private companion object {
        const val MAX_CHECKPOINT_BYTES = 512 * 1024
    }
}
