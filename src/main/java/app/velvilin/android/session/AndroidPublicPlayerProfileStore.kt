/*
 * Holds Compose-observable state for one public player profile fetch at a time. load cancels any
 * earlier request, bumps a generation counter and clears the shown state. After the fetch, only
 * the call whose generation is still current may write profile, error or isLoading. A superseded
 * or cancelled load therefore changes nothing. cancel bumps the generation too, which turns any
 * running load's results into no-ops.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.AndroidPublicPlayerProfile
import app.velvilin.android.network.AndroidPublicPlayerProfileRepository

import java.util.concurrent.CancellationException

class AndroidPublicPlayerProfileStore(
    private val repository: AndroidPublicPlayerProfileRepository,
) {
    var profile by mutableStateOf<AndroidPublicPlayerProfile?>(null)
        private set
    var requestedPlayerId by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Incremented by each load and each cancel. A load compares its own copy with this value to
     * tell whether it is still the latest.
     */
    private var generation = 0L
    private var request: AndroidHttpCancellation? = null

    suspend fun load(playerId: String) {
        request?.cancel()
        val cancellation = AndroidHttpCancellation()
        request = cancellation
        val currentGeneration = generation + 1
        generation = currentGeneration
        requestedPlayerId = playerId
        profile = null
        error = null
        isLoading = true
        try {
            val loaded = repository.fetch(playerId, cancellation)
            if (generation == currentGeneration && requestedPlayerId == playerId) {
                profile = loaded
            }
        } catch (error: CancellationException) {
            // Cancellation of the current load is rethrown to the caller. One caused by a newer
            // load or by cancel is swallowed.
            if (generation == currentGeneration) throw error
        } catch (e: Exception) {
            if (generation == currentGeneration) {
                error = "Публичная карточка недоступна. Проверьте соединение и повторите."
            }
        } finally {
            if (generation == currentGeneration) {
                isLoading = false
                request = null
            }
        }
    }

    fun cancel() {
        generation += 1
        request?.cancel()
        request = null
        repository.cancelPending()
        profile = null
        requestedPlayerId = null
        isLoading = false
        error = null
    }
}
