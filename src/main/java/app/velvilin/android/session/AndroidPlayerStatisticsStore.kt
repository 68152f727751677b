/*
 * Keeps one player's statistics as Compose-observable state, fetching through the injected fetch
 * function and mirroring a ResourceSession into four read-only properties. load and loadMore get a
 * request from the session, publish the pending state, then call execute. execute fetches on the
 * IO dispatcher, drops results the session no longer treats as current, and appends page results
 * onto the existing snapshot. Every change ends in publish, so the UI only sees copies of
 * session.state.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidPlayerStatisticsApi
import app.velvilin.client.playerProgress.PlayerStatisticsSnapshot
import app.velvilin.client.resources.ResourceIssue
import app.velvilin.client.resources.ResourcePhase
import app.velvilin.client.resources.ResourceRequest
import app.velvilin.client.resources.ResourceRequestKind
import app.velvilin.client.resources.ResourceSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * fetch takes a player id and an offset; the default creates a new AndroidPlayerStatisticsApi on
 * every call.
 */
class AndroidPlayerStatisticsStore(
    private val fetch: (String, Int) -> PlayerStatisticsSnapshot = { playerId, offset ->
        AndroidPlayerStatisticsApi().fetch(playerId, offset)
    }
) {
    var value by mutableStateOf<PlayerStatisticsSnapshot?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isPaging by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private val session = ResourceSession<PlayerStatisticsSnapshot>()
    private var work: Deferred<PlayerStatisticsSnapshot>? = null

    fun cancel() {
        work?.cancel()
        work = null
        session.begin(null)
        publish()
    }

    suspend fun load(id: String) {
        // Cancelling the earlier fetch stops an older player's result from arriving after the new
        // request starts; that earlier execute then records the cancellation.
        work?.cancel()
        val request = session.begin(id)
        publish()
        request?.let { execute(it) }
    }

    suspend fun loadMore() {
        // When beginPage returns null, nothing is fetched or published.
        val request = session.beginPage(value?.nextOffset) ?: return
        publish()
        execute(request)
    }

    private suspend fun execute(request: ResourceRequest) {
        supervisorScope {
            val fetchWork =
                async(Dispatchers.IO) { fetch(request.key, request.offset) }
            work = fetchWork
            try {
                val fetched = fetchWork.await()
                // Responses for a request that is no longer current are dropped.
                if (session.isCurrent(request)) {
                    // A snapshot for a different player throws IllegalStateException here, which
                    // the Exception handler turns into session.fail.
                    check(
                        fetched.progress.playerId
                            .equals(request.key, ignoreCase = true)
                    ) { "Statistics response did not match the selected player" }
                    val merged = if (request.kind == ResourceRequestKind.PAGE) {
                        value?.appending(fetched) ?: fetched
                    } else {
                        fetched
                    }
                    session.complete(request, merged)
                }
            } catch (failure: CancellationException) {
                session.cancel(request)
                throw failure
            } catch (ignored: Exception) {
                session.fail(request)
            } finally {
                // Clears work only if no newer execute has replaced it, so cancel can still reach
                // the newer fetch.
                if (work === fetchWork) work = null
                publish()
            }
        }
    }

    private fun publish() {
        val snapshot = session.state
        value = snapshot.content
        isLoading = snapshot.phase == ResourcePhase.LOADING
        isPaging = snapshot.paging
        error = when(snapshot.issue) {
            ResourceIssue.NONE -> null
            ResourceIssue.REFRESH -> "Не удалось обновить статистику."
            ResourceIssue.PAGE -> "Не удалось загрузить следующие игры."
        }
    }

    // Branch order matters: loading wins over an error, and an error wins over content, so a
    // failed refresh shows Failed with the old progress.
    val progressState: AndroidProgressState
        get() = when {
            isLoading -> AndroidProgressState.Loading(value?.progress)
            error != null -> AndroidProgressState.Failed(value?.progress)
            value != null -> AndroidProgressState.Loaded(value!!.progress)
            else -> AndroidProgressState.Unselected
        }
}
