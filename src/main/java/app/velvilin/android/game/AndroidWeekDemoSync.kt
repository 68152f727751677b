/*
 * Keeps a demo session's game saves and deletions in step with the server, sending one request at
 * a time on a background thread and handling each result in a block posted to the main looper.
 * schedule keeps only the newest snapshot, while discardGame adds a game to an ordered deletion
 * queue that is written to a JSON file. flush always sends queued deletions before the pending
 * save. Revisions returned by saves are kept per game and passed with later saves and deletions.
 * After close, late results and delayed retries do nothing.
 */
package app.velvilin.android.game

import android.os.Handler
import android.os.Looper
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class AndroidWeekDemoSync(
    private val session: AndroidWeekDemoSession,
    private val api: AndroidWeekDemoAccess = AndroidWeekDemoAccess(),
    private val onAccessLost: (String) -> Unit,
    private val onSaved: () -> Unit = {},
    private val deleteQueueFile: File? = null,
    private val deleteTarget: (AndroidWeekDemoSession, String) -> AndroidWeekDemoDeleteTarget = api::deleteTarget,
    private val deleteRemote: (AndroidWeekDemoSession, String, Int) -> Int = api::deleteGame
) {
    private val main = Handler(Looper.getMainLooper())
    // Last known server revision per game id, filled from saveGame results and removed once that
    // game's deletion succeeds.
    private val revisions = mutableMapOf<String, Int>()
    // Holds only the newest snapshot, so a schedule call made while a request is in flight
    // replaces any earlier unsent one.
    private var pending: SportsMafiaGameSnapshot? = null
    // Ensures only one request runs at a time; the posted result block clears it before calling
    // flush again.
    private var sending = false
    private var closed = false
    private var deleteQueueFailed = false
    // If a file is given but cannot be read, deleteQueueFailed makes schedule and discardGame
    // return early and flush report lost access, so the unreadable file is never rewritten. The
    // map keeps insertion order, so the oldest deletion is sent first.
    private val deletes = run {
        val loaded = loadDeleteQueue(deleteQueueFile)
        deleteQueueFailed = deleteQueueFile != null && loaded == null
        loaded ?: linkedMapOf()
    }

    fun schedule(snapshot: SportsMafiaGameSnapshot) {
        // A game already queued for deletion is not saved again.
        if (closed || deleteQueueFailed || deletes.containsKey(snapshot.id)) return
        // Instant.parse expects an ISO-8601 instant and throws on any other format.
        if (Instant.now().isAfter(Instant.parse(session.expiresAt))) {
            onAccessLost("Срок демо закончился. Новые действия недоступны.")
            return
        }
        pending = snapshot
        if (!sending) flush()
    }

    fun validate() {
        if (closed) return
        // isActive runs off the main thread; when access is still active, flush resumes any
        // waiting work.
        Thread {
            val active = api.isActive(session)
            main.post {
                when {
                    closed -> Unit
                    !active -> onAccessLost("Доступ к демо закрыт. Попросите новую ссылку.")
                    else -> flush()
                }
            }
        }.start()
    }

    fun discardGame(gameId: String): Boolean {
        if (closed || deleteQueueFailed) return false
        if (Instant.now().isAfter(Instant.parse(session.expiresAt))) {
            onAccessLost("Срок демо закончился. Удаление игры не отправлено.")
            return false
        }
        // An unsent save of the game being deleted is dropped.
        if (pending?.id == gameId) pending = null
        val hadPrevious = deletes.containsKey(gameId)
        // The queued revision is the cached one or null. If writing the file fails, the map is
        // rolled back so memory matches disk; for example, an earlier entry of 3 replaced by 5 is
        // restored to 3.
        val previous = deletes.put(gameId, revisions[gameId])
        if (!persistDeleteQueue()) {
            if (hadPrevious) deletes[gameId] = previous else deletes.remove(gameId)
            return false
        }
        if (!sending) flush()
        return true
    }

    private fun flush() {
        if (closed || sending) return
        if (deleteQueueFailed) {
            onAccessLost(
                "Не удалось прочитать очередь удаления демо-игр. " +
                    "Локальные данные сохранены."
            )
            return
        }
        val deleteEntry = deletes.entries.firstOrNull()
        if (deleteEntry != null) {
            flushDelete(deleteEntry.key, deleteEntry.value)
            return
        }
        val snapshot = pending ?: return
        pending = null
        sending = true
        Thread {
            val result = runCatching {
                // The server is asked for the revision only when none is cached; saveGame returns
                // the new revision.
                val revision = revisions[snapshot.id] ?: api.gameRevision(session, snapshot.id)
                api.saveGame(session, snapshot, revision)
            }
            main.post {
                if (closed) return@post
                result.fold(
                    onSuccess = { revision ->
                        revisions[snapshot.id] = revision
                        if (deletes.containsKey(snapshot.id)) {
                            deletes[snapshot.id] = revision
                            if (!persistDeleteQueue()) {
                                onAccessLost(
                                    "Удаление игры ожидает повторной синхронизации."
                                )
                            }
                        }
                        onSaved()
                    },
                    onFailure = { error ->
                        onAccessLost(
                            if ("owned_by_another_device" in error.message.orEmpty()) {
                                "Эту игру уже ведёт другой судья."
                            } else {
                                "Не удалось сохранить игру в демо. Проверьте доступ и интернет."
                            }
                        )
                    }
                )
                // After either outcome, flush runs again to send any queued deletion or newer
                // snapshot.
                sending = false
                flush()
            }
        }.start()
    }

    private fun flushDelete(gameId: String, queuedRevision: Int?) {
        // Falls back from the queued revision to the cached one, then to 0.
        val candidateRevision = queuedRevision ?: revisions[gameId] ?: 0
        sending = true
        Thread {
            val result = runCatching {
                val target = deleteTarget(session, gameId)
                // These error messages are treated as terminal by the retry check below.
                when {
                    !target.canEdit ->
                        error("club_week_demo_game_owned_by_another_device")
                    target.completed ->
                        error("club_week_demo_game_completed")
                }
                // The server's revision is used only when neither the queue nor the cache knows
                // one. With queued 4 and a server revision of 7, the delete is sent with 4,
                // conflicts, and is retried once with 7.
                val expectedRevision =
                    if (queuedRevision == null && revisions[gameId] == null) {
                        target.revision
                    } else {
                        candidateRevision
                    }
                runCatching {
                    deleteRemote(session, gameId, expectedRevision)
                }.getOrElse { failure ->
                    // Конфликт ревизии разрешается один раз свежим чтением
                    // цели удаления, а не бесконечным циклом.
                    if ("club_week_demo_revision_conflict" !in failure.message.orEmpty()) {
                        throw failure
                    }
                    val fresh = deleteTarget(session, gameId)
                    when {
                        !fresh.canEdit ->
                            error("club_week_demo_game_owned_by_another_device")
                        fresh.completed ->
                            error("club_week_demo_game_completed")
                    }
                    deleteRemote(session, gameId, fresh.revision)
                }
            }
            main.post {
                if (closed) return@post
                result.fold(
                    onSuccess = {
                        deletes.remove(gameId)
                        revisions.remove(gameId)
                        if (!persistDeleteQueue()) {
                            onAccessLost(
                                "Удаление игры сохранено на сервере, " +
                                    "локальная очередь требует проверки."
                            )
                        } else {
                            onSaved()
                        }
                    },
                    onFailure = { error ->
                        onAccessLost(
                            "Удаление игры ожидает повтора: ${error.message.orEmpty()}"
                        )
                    }
                )
                sending = false
                // Other failures are retried after RETRY_DELAY_MS. A terminal failure is removed
                // from the queue so the remaining deletions and saves can be sent.
                result.onSuccess { flush() }.onFailure { error ->
                    val message = error.message.orEmpty()
                    val terminal =
                        "club_week_demo_game_owned_by_another_device" in message ||
                            "club_week_demo_game_completed" in message
                    if (!terminal) {
                        main.postDelayed({
                            if (!closed) flush()
                        }, RETRY_DELAY_MS)
                    } else {
                        deletes.remove(gameId)
                        persistDeleteQueue()
                        flush()
                    }
                }
            }
        }.start()
    }

    // Rewrites the whole queue in the form {"version":1,"deletions":[{"id","revision"}]}, with a
    // null revision stored as JSON null. It returns true when there is no file and false if any
    // step throws.
    private fun persistDeleteQueue(): Boolean {
        val file = deleteQueueFile ?: return true
        return runCatching {
            val array = JSONArray(
                deletes.map { (id, revision) ->
                    JSONObject()
                        .put("id", id)
                        .put("revision", revision ?: JSONObject.NULL)
                }
            )
            file.writeJudgeJson(
                JSONObject()
                    .put("version", DELETE_QUEUE_VERSION)
                    .put("deletions", array)
                    .toString()
            )
        }.isSuccess
    }

    // Running threads are not stopped; their posted results check closed and return.
    fun close() {
        closed = true
        pending = null
    }

    private companion object {
        const val DELETE_QUEUE_VERSION = 1
        const val RETRY_DELAY_MS = 5_000L

        /**
         * No file, or no stored content from readJudgeJson, gives an empty map. A wrong version,
         * malformed JSON or a bad entry gives null, which the constructor records as
         * deleteQueueFailed.
         */
        fun loadDeleteQueue(file: File?): LinkedHashMap<String, Int?>? {
            if (file == null) return linkedMapOf()
            return runCatching {
                val raw = file.readJudgeJson() ?: return linkedMapOf()
                val root = JSONObject(raw)
                require(root.getInt("version") == DELETE_QUEUE_VERSION)
                val entries = root.getJSONArray("deletions")
                val result = linkedMapOf<String, Int?>()
                for (index in 0 until entries.length()) {
                    val entry = entries.getJSONObject(index)
                    result[entry.getString("id")] = if (entry.isNull("revision")) {
                        null
                    } else {
                        entry.getInt("revision")
                    }
                }
                result
            }.getOrNull()
        }
    }
}
