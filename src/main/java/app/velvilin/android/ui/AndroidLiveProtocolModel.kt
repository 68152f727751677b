/*
 * Keeps a live game protocol in Compose state by wrapping a LiveProtocolSession that holds the
 * event records, status and role visibility. Each change is copied into the observable properties
 * by project(). start() takes a subscription lease and launches follow(), which fetches a snapshot
 * and then either streams from the last known sequence or refetches after a delay, for as long as
 * the session says to keep following. Events passed in up front are shown as they are and are
 * never fetched or saved. close() stops everything and must come last, because a cancelled scope
 * cannot launch again.
 */
package app.velvilin.android.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.live.AndroidLiveProtocolSource
import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.roleSafeLiveEvents
import app.velvilin.android.network.sharedRecord
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.client.live.LiveIssue
import app.velvilin.client.live.LiveProtocolSession
import app.velvilin.client.live.LiveSubscription

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

internal class AndroidLiveProtocolModel(
    game: AndroidLiveGame,
    private val provided: List<AndroidLiveEvent>?,
    cached: List<AndroidLiveEvent>?,
    private val source: AndroidLiveProtocolSource,
    private val save: (List<AndroidLiveEvent>) -> Unit = {},
    private val refreshMs: Long = 4_000,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val owner = LiveProtocolSession<AndroidLiveEvent>(game.id, game.liveStatus, game.rolesVisibleToViewers)
    private var work: Job? = null
    private var active: LiveSubscription? = null

    // This starting value stays only until init, which replaces it with the session's events once
    // the session holds a snapshot.
    var events by mutableStateOf(provided ?: cached)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var status by mutableStateOf(game.liveStatus)
        private set
    var rolesVisible by mutableStateOf(game.rolesVisibleToViewers)
        private set

    init {
        (provided ?: cached)?.let { owner.seed(it.map(AndroidLiveEvent::sharedRecord)) }
        if (owner.hasSnapshot) events = owner.events.map { it.payload }
        status = owner.status
        rolesVisible = owner.rolesVisible
    }

    // Filtering happens on every read, so events itself keeps every record whatever rolesVisible
    // says.
    val publicEvents: List<AndroidLiveEvent>?
        get() = events?.let { roleSafeLiveEvents(it, rolesVisible) }

    fun baseline(game: AndroidLiveGame) {
        owner.baseline(game.liveStatus, game.rolesVisibleToViewers)
        project()
    }

    fun start(): Job {
        // The old job's finally block runs after the new lease is already stored, so its active ==
        // lease check keeps it from clearing the new subscription.
        work?.cancel()
        val lease = owner.start().also { active = it }
        return scope.launch { follow(lease) }.also { work = it }
    }

    fun retry() {
        start()
    }

    fun close() {
        active?.let(owner::stop)
        active = null
        work?.cancel()
        work = null
        scope.cancel()
        project()
    }

    private suspend fun follow(lease: LiveSubscription) {
        try {
            // With provided events there is no network work; the finally block still stops the
            // lease.
            if (provided != null) {
                project()
                return
            }
            fetch(lease)
            while (owner.shouldFollow(lease)) {
                coroutineContext.ensureActive()
                // Streaming starts only after a snapshot exists; otherwise the loop falls through
                // to the delay and another fetch.
                if (source.streaming && owner.hasSnapshot) {
                    try {
                        owner.connected(lease)
                        project()
                        // afterSequence makes the stream resume after the newest event the session
                        // already holds.
                        source.events(owner.gameId, owner.afterSequence)
                            .onEach { event ->
                                if (owner.streamed(lease, event.sharedRecord())) {
                                    project()
                                    persist()
                                }
                            }
                            .takeWhile { owner.shouldFollow(lease) }
                            .collect()
                    } catch (failure: CancellationException) {
                        // Cancellation is rethrown so the coroutine actually stops instead of
                        // being recorded as a stream failure; any other exception is recorded, and
                        // the loop goes on to wait and refetch.
                        throw failure
                    } catch (_: Exception) {
                        owner.streamFailed(lease, false)
                        project()
                    }
                }
                if (!owner.shouldFollow(lease)) break
                // The wait length comes from the session, with refreshMs as its input.
                delay(owner.retryDelayMillis(refreshMs))
                fetch(lease)
            }
        } finally {
            // This runs on normal exit, on cancellation and on failure alike, so the lease is
            // always released.
            owner.stop(lease)
            if (active == lease) {
                active = null
                work = null
            }
            project()
        }
    }

    private suspend fun fetch(lease: LiveSubscription) {
        // A null fetch handle means the session declined to fetch, so nothing is read and nothing
        // is projected.
        val fetch = owner.beginFetch(lease) ?: return
        project()
        try {
            val result = source.read(owner.gameId)
            // This check keeps a job cancelled during the read from applying its rows.
            coroutineContext.ensureActive()
            result.fold(
                onSuccess = { rows ->
                    if (owner.complete(fetch, rows.map(AndroidLiveEvent::sharedRecord))) {
                        project()
                        persist()
                    }
                },
                onFailure = { failure ->
                    owner.fail(fetch, failure is CancellationException)
                    if (failure is CancellationException) throw failure
                },
            )
        } catch (failure: Exception) {
            owner.fail(fetch, failure is CancellationException)
            if (failure is CancellationException) throw failure
        } finally {
            project()
        }
    }

    private fun persist() {
        if (provided != null) return
        // Save failures are swallowed, so a cache error never interrupts following.
        runCatching { save(owner.events.map { it.payload }) }
    }

    private fun project() {
        // With no snapshot yet, loading yields null so the UI can tell "not loaded" apart from an
        // empty protocol; once loading ends, even an empty list is shown.
        events = when {
            owner.hasSnapshot -> owner.events.map { it.payload }
            owner.loading -> null
            else -> owner.events.map { it.payload }
        }
        loading = owner.loading
        status = owner.status
        rolesVisible = owner.rolesVisible
        // Each session issue maps to one fixed user-facing message, and NONE clears the error.
        error = when (owner.issue) {
            LiveIssue.NONE -> null
            LiveIssue.FETCH_EMPTY -> "Не удалось загрузить протокол"
            LiveIssue.FETCH_CACHED -> "Не удалось обновить протокол. Последние события сохранены."
            LiveIssue.STREAM_EMPTY -> "Не удалось подключиться к трансляции. Повторяем подключение."
            LiveIssue.STREAM_CACHED -> "Соединение прервалось. Последние события сохранены."
        }
    }

    companion object {
        fun live(
            context: Context,
            game: AndroidLiveGame,
            provided: List<AndroidLiveEvent>?,
            refreshMs: Long,
            fetch: (String) -> Result<List<AndroidLiveEvent>>,
            stream: ((String, Int, (AndroidLiveEvent) -> Unit) -> Unit)?,
        ): AndroidLiveProtocolModel {
            // The offline cache exists only when nothing was provided, so the save lambda below
            // does nothing for provided games.
            val cache = if (provided == null) AndroidOfflineCache(context) else null
            return AndroidLiveProtocolModel(
                game = game,
                provided = provided,
                cached = cache?.let { recallLiveEvents(it, game.id) },
                source = AndroidLiveProtocolSource(fetch, stream),
                save = { rows -> cache?.let { rememberLiveEvents(it, game.id, rows) } },
                refreshMs = refreshMs,
            )
        }
    }
}
