/*
 * Loads one club history detail through a single-slot ResourceSession and mirrors the session
 * state into Compose-observable properties. load begins a request, fetches from the repository,
 * then completes, fails or cancels it. project copies content, the loading flag and the error text
 * after every change. cancel drops the active request from outside. reload only increments retry,
 * so whoever observes retry must call load again.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidClubHistoryDetail
import app.velvilin.android.network.AndroidHistoryRepository
import app.velvilin.client.resources.ResourcePhase
import app.velvilin.client.resources.ResourceRequest
import app.velvilin.client.resources.ResourceSession
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class AndroidHistoryDetailModel(
    private val clubId: String,
    private val id: String,
    private val repository: AndroidHistoryRepository,
) {
    private val owner = ResourceSession<AndroidClubHistoryDetail>(1)
    private var active: ResourceRequest? = null

    var content by mutableStateOf<AndroidClubHistoryDetail?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var retry by mutableStateOf(0)
        private set

    fun reload() {
        retry++
    }

    fun cancel() {
        active?.let(owner::cancel)
        active = null
        project()
    }

    suspend fun load() {
        // When begin returns null, load returns at once without fetching and without changing the
        // exposed state.
        val request = owner.begin(id) ?: return
        active = request
        project()
        try {
            val detail = repository.detail(clubId, id)
            // Throws CancellationException if the coroutine was cancelled during the fetch, so a
            // late result is never completed.
            coroutineContext.ensureActive()
            owner.complete(request, detail)
        } catch (e: Exception) {
            // Cancellation releases the request and propagates; other errors mark it failed.
            if (e is CancellationException) {
                owner.cancel(request)
                throw e
            }
            owner.fail(request)
        } finally {
            // Cleared only if active still points at this request, so another request stored there
            // is kept.
            if (active == request) active = null
            project()
        }
    }

    private fun project() {
        content = owner.state.content
        loading = owner.state.phase == ResourcePhase.LOADING
        // Every failure shows the same fixed message; any other phase clears the error.
        error = when (owner.state.phase) {
            ResourcePhase.FAILED -> "Таблица недоступна. Возможно, публикация была отозвана."
            else -> null
        }
    }
}
