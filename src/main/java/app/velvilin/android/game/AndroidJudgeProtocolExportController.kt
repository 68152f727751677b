/*
 * Exports a game's judge protocol as a shareable HTML file. `export` first syncs the snapshot,
 * then downloads the HTML on a single background thread and writes it to the cache `share` folder.
 * It then publishes a FileProvider URI through Compose state. Each request gets a generation
 * number, and cancel, close and new requests bump it, so stale sync callbacks and download results
 * posted back to the main handler are dropped. The UI then clears the pending URI with
 * `consumeShare` or `shareUnavailable`, and `close` ends the controller for good.
 */
package app.velvilin.android.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.VelviLinApiClient
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class AndroidJudgeProtocolExportController(
    context: Context,
    private val sessions: AndroidSessionStore,
    private val currentGame: () -> SportsMafiaGameSnapshot,
    private val syncSnapshot: (
        SportsMafiaGameSnapshot,
        (Result<Unit>) -> Unit,
    ) -> AutoCloseable,
    private val fetchHtml: (
        AndroidSession,
        String,
        AndroidHttpCancellation,
    ) -> Result<String> = { owner, gameId, cancellation ->
        VelviLinApiClient(
            VelviLinHttp(tokenProvider = { owner.token }),
        ).fetchGameProtocolHtml(gameId, cancellation = cancellation)
    },
    private val main: Handler = Handler(Looper.getMainLooper()),
    private val io: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    private val appContext = context.applicationContext
    val state: MutableState<AndroidJudgeProtocolExportState> = mutableStateOf(
        AndroidJudgeProtocolExportState(),
    )

    // Bumped on every new request, cancel and close; callbacks from older requests are ignored.
    private var generation = 0L
    // Once set by `close` it is never reset, so `export` and `cancel` become no-ops for the rest
    // of the controller's life.
    private var closed = false
    // Exported files still handed out for sharing, oldest first, kept so they can be pruned later.
    private val ownedExports = mutableListOf<File>()
    private var requestCancellation: AndroidHttpCancellation? = null
    private var syncWaiter: AutoCloseable? = null
    private var work: Future<*>? = null

    fun export(snapshot: SportsMafiaGameSnapshot) {
        // A second export while one is loading is ignored rather than replacing the running one.
        if (closed || state.value.loading) return
        cancelActive()
        val owner = sessions.load()
        if (owner == null) {
            state.value = AndroidJudgeProtocolExportState(
                error = "Войдите в VelviLin, чтобы скачать протокол.",
            )
            return
        }
        // The request id captured by every callback below; a later bump of `generation` makes them
        // all stale.
        val request = generation + 1
        generation = request
        state.value = AndroidJudgeProtocolExportState(loading = true)
        // Lets the code detect that `syncSnapshot` invoked the callback before returning its
        // waiter.
        var completed = false
        val waiter = syncSnapshot(snapshot) { sync ->
            completed = true
            if (!isCurrent(request)) return@syncSnapshot
            closeSyncWaiter()
            // Even a successful sync is discarded if the session changed or `currentGame()` no
            // longer equals the snapshot being exported.
            if (!hasCurrentOwner(owner) || currentGame() != snapshot) {
                fail(request, "Игра или аккаунт изменились. Повторите скачивание.")
            } else if (sync.isFailure) {
                fail(
                    request,
                    "Не удалось синхронизировать игру. Проверьте соединение и повторите попытку.",
                )
            } else {
                download(request, owner, snapshot)
            }
        }
        // The sync may already have finished synchronously; only keep a waiter that is still pending.
        if (!completed && isCurrent(request)) {
            // Kept so `cancel`, `close` or `fail` can stop waiting on the sync.
            syncWaiter = waiter
        } else {
            waiter.close()
        }
    }

    fun cancel() {
        if (closed) return
        // Bumping first makes any in-flight callback see itself as stale before the active work is
        // torn down.
        generation += 1
        cancelActive()
        state.value = AndroidJudgeProtocolExportState()
    }

    fun consumeShare() {
        val current = state.value
        if (current.shareUri != null) {
            state.value = current.copy(shareUri = null)
        }
    }

    fun shareUnavailable() {
        val current = state.value
        if (current.shareUri != null) {
            state.value = current.copy(
                error = "Не удалось открыть меню сохранения или отправки.",
                shareUri = null,
            )
        }
    }

    fun close() {
        if (closed) return
        closed = true
        generation += 1
        cancelActive()
        // Interrupts a running download; the executor cannot accept work again.
        io.shutdownNow()
    }

    private fun download(
        request: Long,
        owner: AndroidSession,
        snapshot: SportsMafiaGameSnapshot,
    ) {
        // Stored so `cancelActive` and `fail` can abort the HTTP call from the main thread.
        val cancellation = AndroidHttpCancellation().also { requestCancellation = it }
        work = io.submit {
            val result = runCatching {
                // Checked before and after the fetch so a cancel between steps stops before any
                // file is written.
                cancellation.throwIfCancelled()
                val html = fetchHtml(owner, snapshot.id, cancellation).getOrThrow()
                cancellation.throwIfCancelled()
                // The limit is on UTF-8 bytes, not characters: 8 × 1024 × 1024 = 8,388,608 bytes.
                require(html.toByteArray(Charsets.UTF_8).size <= MAX_HTML_BYTES) {
                    "Protocol document is too large"
                }
                require(html.contains("<html", ignoreCase = true)) {
                    "Protocol response is not HTML"
                }
                writeShareFile(snapshot.id, request, html)
            }
            // Results return to the main thread; a stale result still deletes the file it wrote.
            main.post {
                val exportedFile = result.getOrNull()
                if (!isCurrent(request)) {
                    exportedFile?.deleteOwnedExport()
                    return@post
                }
                requestCancellation = null
                work = null

                result.fold(
                    onSuccess = { file ->
                        if (!hasCurrentOwner(owner) || currentGame() != snapshot) {
                            file.deleteOwnedExport()
                            fail(request, "Игра или аккаунт изменились. Повторите скачивание.")
                        } else {
                            // With the cap of 4, adding a fifth file removes and deletes the
                            // oldest, so at most four exports stay on disk.
                            ownedExports += file
                            while (ownedExports.size > MAX_RETAINED_EXPORTS) {
                                ownedExports.removeAt(0).deleteOwnedExport()
                            }
                            runCatching {
                                // Throws if the file is not covered by the `.share` provider's
                                // configured paths; the file is then deleted and an error shown.
                                FileProvider.getUriForFile(
                                    appContext,
                                    "${appContext.packageName}.share",
                                    file,
                                )
                            }.onSuccess { uri ->
                                state.value = AndroidJudgeProtocolExportState(shareUri = uri)
                            }.onFailure { error ->
                                file.deleteOwnedExport()
                                fail(request, userMessage(error))
                            }
                        }
                    },
                    onFailure = { error ->
                        fail(request, userMessage(error))
                    },
                )
            }
        }
    }

    private fun writeShareFile(gameId: String, request: Long, html: String): File {
        val directory = File(appContext.cacheDir, "share")
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("Could not prepare export folder")
        }
        // Time and request id in the name keep repeated exports of the same game from colliding.
        val file = File(
            directory,
            "sports-mafia-protocol-$gameId-${System.currentTimeMillis()}-$request.html",
        )
        // Writing to a hidden temporary file and renaming means the final name only ever appears
        // with complete contents.
        val temporary = File(directory, ".${file.name}-$generation.tmp")
        try {
            temporary.writeText(html, Charsets.UTF_8)
            if (!temporary.renameTo(file)) {
                error("Could not save protocol document")
            }
        } finally {
            // Removes the temporary file when the write or rename failed; after a successful
            // rename there is nothing left to delete.
            temporary.delete()
        }
        return file
    }

    private fun hasCurrentOwner(owner: AndroidSession): Boolean {
        val current = sessions.load()
        // A refreshed token for the same user also counts as a different owner.
        return current != null && current.userId == owner.userId && current.token == owner.token
    }

    private fun isCurrent(request: Long): Boolean = !closed && generation == request

    // Tears down the same resources as `cancelActive`, but only for the current request, and ends
    // in an error state instead of an empty one.
    private fun fail(request: Long, message: String) {
        if (!isCurrent(request)) return
        closeSyncWaiter()
        requestCancellation?.cancel()
        requestCancellation = null
        work?.cancel(true)
        work = null
        state.value = AndroidJudgeProtocolExportState(error = message)
    }

    private fun cancelActive() {
        closeSyncWaiter()
        requestCancellation?.cancel()
        requestCancellation = null
        work?.cancel(true)
        work = null
    }

    private fun closeSyncWaiter() {
        syncWaiter?.close()
        syncWaiter = null
    }

    // Deletes only files that live directly in the share cache folder.
    private fun File.deleteOwnedExport() {
        val shareDir = File(appContext.cacheDir, "share").canonicalFile
        // Compares canonical paths, so a file reached through `..` or a link outside the share
        // folder is left alone.
        if (canonicalFile.parentFile == shareDir) delete()
    }

    private companion object {
        const val MAX_HTML_BYTES = 8 * 1024 * 1024
        const val MAX_RETAINED_EXPORTS = 4
    }

    // 401, 403 and 404 get specific messages; every other status code and non-HTTP failure gets
    // the generic retry message.
    private fun userMessage(error: Throwable?): String = when {
        error is VelviLinHttpError -> when (error.statusCode) {
            401 -> "Войдите в VelviLin, чтобы скачать протокол."
            403 -> "У вас нет доступа к протоколу этой игры."
            404 -> "Протокол пока недоступен для этой игры."
            else -> "Не удалось скачать протокол. Попробуйте ещё раз."
        }
        else -> "Не удалось скачать протокол. Попробуйте ещё раз."
    }
}
