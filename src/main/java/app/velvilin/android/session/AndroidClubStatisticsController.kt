/*
 * Loads a club's statistics and event list in parallel and exposes the results, loading flags and
 * error messages as Compose state. Each load first calls cancel(), then takes a new generation
 * number and a fresh cancellation token. Both requests run on the IO dispatcher and share that
 * token. Results are written only if no later load or cancel() has bumped the generation in the
 * meantime.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidClubStats
import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinEventsApi
import app.velvilin.android.network.fetchClubStatistics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * Both fetchers can be swapped out through the constructor; by default they call the network API.
 */
class AndroidClubStatisticsController(
    private val fetchStatistics: (
        String,
        String,
        Int?,
        AndroidHttpCancellation,
        String?,
    ) -> AndroidClubStats = { clubId, title, season, cancellation, history ->
        fetchClubStatistics(clubId, title, season, cancellation, history)
    },
    private val fetchEvents: (
        String,
        AndroidHttpCancellation,
    ) -> List<AndroidUpcomingEvent> = { clubId, cancellation ->
        VelviLinEventsApi().fetchClubNetworkOnly(clubId, 100, cancellation)
    },
) {
    // Observable state that only load() and cancel() can change.
    var statistics by mutableStateOf<AndroidClubStats?>(null)
        private set
    var events by mutableStateOf<List<AndroidUpcomingEvent>?>(null)
        private set
    var isLoadingStatistics by mutableStateOf(false)
        private set
    var isLoadingEvents by mutableStateOf(false)
        private set
    var statisticsError by mutableStateOf<String?>(null)
        private set
    var eventsError by mutableStateOf<String?>(null)
        private set
    var requestedClubId by mutableStateOf<String?>(null)
        private set
    var requestedSeason by mutableStateOf<Int?>(null)
        private set

    // Each load() or cancel() increases this counter, so results from older requests can be told
    // apart and thrown away.
    private var generation = 0L
    private var requestCancellation: AndroidHttpCancellation? = null

    @OptIn(InternalCoroutinesApi::class)
    suspend fun load(
        clubId: String,
        title: String,
        season: Int?,
        includeStatistics: Boolean = true,
        includeEvents: Boolean = true,
        history: String? = null,
    ) {
        cancel()
        val requestGeneration = generation + 1
        generation = requestGeneration
        val cancellation = AndroidHttpCancellation()
        requestCancellation = cancellation
        requestedClubId = clubId
        requestedSeason = season

        // Only the parts being requested are reset, so a statistics-only load keeps the events
        // that are already shown.
        if (includeStatistics) {
            statistics = null
            isLoadingStatistics = true
            statisticsError = null
        }
        if (includeEvents) {
            events = null
            isLoadingEvents = true
            eventsError = null
        }

        // If the caller's coroutine is cancelled, this cancels the HTTP token too. With
        // invokeImmediately, an already-cancelled job triggers it at once.
        val registration = currentCoroutineContext()[Job]?.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cancellation.cancel() }
        try {
            coroutineScope {
                val statsRequest = if (includeStatistics) {
                    async(Dispatchers.IO) {
                        // runCatching turns a failed fetch into a Result, so one failure does not
                        // cancel its sibling inside coroutineScope.
                        runCatching {
                            fetchStatistics(clubId, title, season, cancellation, history)
                        }
                    }
                } else {
                    null
                }
                val eventsRequest = if (includeEvents) {
                    async(Dispatchers.IO) { runCatching { fetchEvents(clubId, cancellation) } }
                } else {
                    null
                }
                // Both requests are awaited before any state is written, so both results appear
                // together.
                val statsResult = statsRequest?.await()
                val eventsResult = eventsRequest?.await()
                // A newer load or cancel() has superseded this request.
                if (requestGeneration != generation) return@coroutineScope
                // For example, load A takes generation 1 and load B then raises it to 3. When A
                // finishes, 1 is not 3, so A's results are dropped.
                statsResult?.let { result ->
                    statistics = result.getOrNull()
                    // The exception is replaced by a fixed message for the user.
                    statisticsError = result.exceptionOrNull()?.let {
                        "Не удалось загрузить статистику клуба."
                    }
                }
                eventsResult?.let { eventsResponse ->
                    events = eventsResponse.getOrNull()?.filter {
                        it.clubId.equals(clubId, ignoreCase = true)
                    }
                    eventsError = eventsResponse.exceptionOrNull()?.let {
                        "Не удалось загрузить вечера клуба."
                    }
                }
                if (includeStatistics) isLoadingStatistics = false
                if (includeEvents) isLoadingEvents = false
            }
        } finally {
            registration?.dispose()
            // This also runs on failure or cancellation, but a superseded request leaves the newer
            // request's flags and token untouched.
            if (requestGeneration == generation) {
                if (includeStatistics) isLoadingStatistics = false
                if (includeEvents) isLoadingEvents = false
                if (requestCancellation === cancellation) requestCancellation = null
            }
        }
    }

    // Bumping the generation makes any in-flight load drop its results, and the loading flags are
    // cleared right away.
    fun cancel() {
        generation += 1
        requestCancellation?.cancel()
        requestCancellation = null
        isLoadingStatistics = false
        isLoadingEvents = false
    }
}
