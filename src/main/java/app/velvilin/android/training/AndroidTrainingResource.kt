/*
 * Runs loads of training content of type T in scope and mirrors TrainingLoadSession state into
 * Compose state. Each load takes a request from the session, cancels the previous job and shows
 * cached content before fetching. After each suspension the request is checked again, so a stale
 * job never writes over newer results.
 */
package app.velvilin.android.training

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.client.resources.ResourceRequest
import app.velvilin.client.training.TrainingLoadSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidTrainingResource<T : Any>(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val owner = TrainingLoadSession<T>()
    private var current: ResourceRequest? = null
    private var task: Job? = null

    var value by mutableStateOf<T?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun load(source: AndroidTrainingSource<T>, forceRefresh: Boolean = false): Job? {
        // When begin returns null, nothing is cancelled or launched and load returns null.
        val request = owner.begin(source.key, forceRefresh) ?: return null
        task?.cancel()
        current = request
        project()
        return scope.launch {
            try {
                // Show cached content first, then fetch unless the source is offline.
                val cached = withContext(io) { runCatching { source.cached() }.getOrNull() }
                ensureActive()
                if (!owner.isCurrent(request)) return@launch
                if (cached != null) { owner.seed(request, cached); project() }
                if (source.offline()) {
                    owner.offline(request)
                } else {
                    val loaded = withContext(io) { source.fetch() }
                    ensureActive()
                    if (!owner.isCurrent(request)) return@launch
                    // A failing save is ignored, and the fetched value is still completed.
                    runCatching { loaded.save() }
                    owner.complete(request, loaded.value)
                }
            } catch (error: Exception) {
                // On the JVM, coroutine cancellation throws
                // java.util.concurrent.CancellationException, so a cancelled job tells fail that
                // it was cancelled rather than failed.
                owner.fail(request, error is CancellationException)
            } finally {
                // Only the latest request clears current and task, so an older job that finishes
                // cannot drop a newer job's handle.
                if (current == request) { current = null; task = null }
                project()
            }
        }.also { task = it }
    }

    fun cancel() {
        task?.cancel()
        task = null
        current?.let(owner::cancel)
        current = null
        project()
    }

    private fun project() {
        value = owner.state.content
        loading = owner.loading
        error = "Не удалось обновить материалы. Проверьте соединение и повторите загрузку.".takeIf { owner.failed }
    }
}
