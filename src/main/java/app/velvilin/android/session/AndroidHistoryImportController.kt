/*
 * Runs a club history import job for the UI: it loads or executes a job, polls it while it stays
 * in an active status, and opens a preview URL once the job is ready. Each public suspend call
 * goes through operate, which refuses to start while another operation is working, takes a new
 * generation number and clears the error flags. The helpers compare against that number, so
 * results from a cancelled or superseded operation never reach state. request stores an HTTP
 * cancellation handle, which lets cancel abort the network call as well as the calling coroutine.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidHistoryImportApi
import app.velvilin.android.network.AndroidHistoryImportApiException
import app.velvilin.android.network.AndroidHistoryImportJob
import app.velvilin.android.network.AndroidHistoryImportPreviewApi
import app.velvilin.android.network.AndroidHistoryImportStatus
import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.HttpAndroidHistoryImportApi
import app.velvilin.android.network.HttpAndroidHistoryImportPreviewApi
import app.velvilin.android.network.buildHistoryImportPreviewUrl
import app.velvilin.android.network.safeHistoryImportMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

/**
 * With the defaults, polling waits 2000 ms between fetches for at most 300 fetches, so about ten
 * minutes of delay plus request time.
 */
class AndroidHistoryImportController(
    private val api: AndroidHistoryImportApi = HttpAndroidHistoryImportApi(),
    private val pollDelay: suspend (Long) -> Unit = { delay(it) },
    private val pollIntervalMs: Long = 2000L,
    private val maxPolls: Int = 300,
    private val previewApi: AndroidHistoryImportPreviewApi = HttpAndroidHistoryImportPreviewApi(),
) {
    // Only this class writes the state; callers read it.
    var state by mutableStateOf(AndroidHistoryImportState())
        private set

    // Bumped for every new operation and on cancel; results of older operations are ignored.
    private var generation = 0L
    private var requestCancellation: AndroidHttpCancellation? = null
    private var operationJob: Job? = null

    // Fetches the job once, then keeps polling only if updateJob accepted the result and the
    // status is still active.
    suspend fun load(token: String, clubId: String, jobId: String) =
        operate { operation ->
            val response = request { cancellation ->
                api.fetchJob(token, clubId, jobId, cancellation)
            }
            if (updateJob(operation, response.job)) {
                pollActive(token, clubId, jobId, operation, response.job)
            }
        }

    suspend fun execute(
        token: String,
        clubId: String,
        jobId: String,
        cookieHeader: String?,
    ) {
        // A null or blank cookie marks auth as required without starting an operation or any
        // network call, and it leaves isWorking untouched.
        if (cookieHeader.isNullOrBlank()) {
            state = state.copy(requiresMafiaUniverseLogin = true, errorMessage = null)
            return
        }

        operate { operation ->
            val executed = request { cancellation ->
                api.execute(token, clubId, jobId, cookieHeader, cancellation)
            }
            if (updateJob(operation, executed.job)) {
                pollActive(token, clubId, jobId, operation, executed.job)
            }
        }
    }

    suspend fun openPreview(token: String, onOpen: (String) -> Unit) {
        val job = state.job ?: return
        // Returns silently when there is no job or the preview is not ready yet.
        if (!state.isPreviewReady) return
        operate { operation ->
            val preview = request { cancellation ->
                previewApi.create(token, job, cancellation)
            }
            // The URL is opened only if no cancel or newer operation happened while the preview
            // was being created.
            if (isCurrent(operation)) {
                onOpen(buildHistoryImportPreviewUrl(preview, job))
            }
        }
    }

    fun cancel() {
        // Makes the running operation stale, so its finally block skips cleanup; that is why the
        // fields and isWorking are reset here.
        generation++
        requestCancellation?.cancel()
        requestCancellation = null
        operationJob?.cancel()
        operationJob = null
        state = state.copy(isWorking = false)
    }

    fun close() = cancel()

    private suspend fun pollActive(
        token: String,
        clubId: String,
        jobId: String,
        operation: Long,
        initial: AndroidHistoryImportJob,
    ) {
        var job = initial
        var polls = 0
        // A negative maxPolls becomes 0, which means no polling. For example, with maxPolls 3 and
        // a job that stays DISCOVERING, three fetches run and the loop ends without setting an
        // error.
        while (isCurrent(operation) && job.status in ACTIVE_STATUSES && polls < maxPolls.coerceAtLeast(0)) {
            pollDelay(pollIntervalMs)
            if (!isCurrent(operation)) return
            val response = request { cancellation ->
                api.fetchJob(token, clubId, jobId, cancellation)
            }
            job = response.job
            if (!updateJob(operation, job)) return
            polls++
        }
        // requiresMafiaUniverseLogin is set when the failure message equals the safe message for the
        // auth-required code.
        if (isCurrent(operation) && job.status == AndroidHistoryImportStatus.FAILED) {
            val message = job.errorMessage ?: GENERIC_ERROR
            state = state.copy(
                requiresMafiaUniverseLogin = message == safeHistoryImportMessage("mafiauniverse_authentication_required"),
                errorMessage = message,
            )
        }
    }

    private suspend fun operate(action: suspend (Long) -> Unit) {
        // A second call while one is working returns at once and does nothing.
        if (state.isWorking) return
        // Keeps the caller's coroutine Job so that cancel can cancel it.
        val owner = currentCoroutineContext()[Job]
        val operation = ++generation
        operationJob = owner
        state = state.copy(
            isWorking = true,
            requiresMafiaUniverseLogin = false,
            requiresVelviLinLogin = false,
            errorMessage = null,
        )
        try {
            action(operation)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as the
            // generic error.
            throw error
        } catch (error: AndroidHistoryImportApiException) {
            if (isCurrent(operation)) {
                state = state.copy(
                    job = when (error.statusCode) {
                        // On 401 or 403 the current job is dropped from state; other codes keep
                        // it.
                        401, 403 -> null
                        else -> state.job
                    },
                    requiresMafiaUniverseLogin = error.errorCode == "mafiauniverse_authentication_required",
                    requiresVelviLinLogin = error.statusCode == 401,
                    errorMessage = when {
                        error.errorCode == "mafiauniverse_authentication_required" ->
                            safeHistoryImportMessage(error.errorCode)
                        error.statusCode == 401 ->
                            "Не удалось подтвердить вход в VelviLin. Войдите снова и повторите импорт."
                        error.statusCode == 403 ->
                            safeHistoryImportMessage("club_history_import_forbidden")
                        else -> safeHistoryImportMessage(error.errorCode)
                    },
                )
            }
        } catch (_: Exception) {
            // Any other failure shows only the generic message, and the auth flags stay cleared.
            if (isCurrent(operation)) {
                state = state.copy(errorMessage = GENERIC_ERROR)
            }
        } finally {
            // A stale operation leaves these fields alone, because a newer operation or cancel may
            // own them now.
            if (isCurrent(operation)) {
                requestCancellation = null
                operationJob = null
                state = state.copy(isWorking = false)
            }
        }
    }

    private suspend fun <T> request(
        call: suspend (AndroidHttpCancellation) -> T,
    ): T {
        val cancellation = AndroidHttpCancellation()
        requestCancellation = cancellation
        return try {
            // Fails before the call if this handle was already cancelled.
            cancellation.throwIfCancelled()
            call(cancellation)
        } finally {
            // The field is cleared only if it still holds this handle, so a newer request's handle
            // survives.
            if (requestCancellation === cancellation) requestCancellation = null
        }
    }

    private fun updateJob(
        operation: Long,
        job: AndroidHistoryImportJob,
    ): Boolean {
        if (!isCurrent(operation)) return false
        state = state.copy(job = job)
        return true
    }

    // Equal only for the latest operation started, and only until cancel increments the counter.
    private fun isCurrent(operation: Long): Boolean = generation == operation

    private companion object {
        /**
         * While the job is in one of these statuses, pollActive keeps fetching it.
         */
        val ACTIVE_STATUSES = setOf(
            AndroidHistoryImportStatus.DISCOVERING,
            AndroidHistoryImportStatus.BUILDING_PREVIEW,
            AndroidHistoryImportStatus.PUBLISHING,
        )
        const val GENERIC_ERROR =
            "Не удалось подготовить импорт. Проверьте подключение и попробуйте снова."
    }
}
