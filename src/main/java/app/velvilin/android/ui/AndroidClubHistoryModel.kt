/*
 * Keeps a club's history screen in Compose state, fed from a ClubHistorySession that owns the
 * query, paging, loading flag and error kind. Every user action is forwarded to the session and
 * then project() copies the session's state into the observable properties. load() asks the
 * session to start an attempt, fetches through the repository and reports success, not-found,
 * failure or cancellation back. Search text filters players, tournaments and hall of fame locally,
 * without a new request.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidClubHistoryHallEntry
import app.velvilin.android.network.AndroidClubHistoryPlayer
import app.velvilin.android.network.AndroidClubHistoryTournament
import app.velvilin.android.network.AndroidHistoryQuery
import app.velvilin.android.network.AndroidHistoryRepository
import app.velvilin.android.network.LiveAndroidHistoryRepository
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.client.history.ClubHistoryPolicy
import app.velvilin.client.history.ClubHistorySession
import app.velvilin.client.history.HistoryIssue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class AndroidClubHistoryModel(
    private val clubId: String,
    initial: AndroidClubHistory,
    val repository: AndroidHistoryRepository = LiveAndroidHistoryRepository(),
) {
    private val owner = ClubHistorySession<AndroidClubHistory, AndroidClubHistoryPlayer>()

    var content: AndroidClubHistory? by mutableStateOf(initial)
        private set
    var players: List<AndroidClubHistoryPlayer> by mutableStateOf(initial.players)
        private set
    var query by mutableStateOf(AndroidHistoryQuery())
        private set
    var section by mutableStateOf(HistorySection.Overview)
    var search by mutableStateOf("")
    var selectedTournament by mutableStateOf<String?>(null)
    var retry by mutableStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        // Seeds the session with the history already on hand, so the first screen shows without a
        // fetch.
        owner.seed(initial, initial.players, initial.players.map { it.id }, initial.playersHasMore)
    }

    /**
     * Any unrecognised sort key falls back to the position label.
     */
    val sortTitle: String get() = when (query.sort) {
        "appearances" -> "По участиям"
        "top3" -> "По топ-3"
        "wins" -> "По победам"
        "nominations" -> "По номинациям"
        else -> "По позиции"
    }
    /**
     * A null year becomes an empty string, which project() turns back into null through
     * toIntOrNull; 2023 round-trips as "2023" and then 2023.
     */
    fun year(value: Int?) { owner.year(value?.toString().orEmpty()); project() }
    fun kind(value: String) { owner.kind(value); project() }
    fun sort(value: String) { owner.sort(value); project() }
    fun reload() { owner.reload(); project() }
    fun more() { owner.more(); project() }
    fun cancel() { owner.cancel(); project() }
    fun matches(value: String) = ClubHistoryPolicy.matches(value, search)
    val visiblePlayers: List<AndroidClubHistoryPlayer> get() = players.filter { matches(it.name) }
    val visibleTournaments: List<AndroidClubHistoryTournament> get() = content?.tournaments.orEmpty().filter {
        ClubHistoryPolicy.includesTournament(section.key, it.sourceKind) && matches(it.title)
    }
    /**
     * An entry stays visible if its name or any one of its labels matches the search.
     */
    val visibleHall: List<AndroidClubHistoryHallEntry> get() = content?.hallOfFame.orEmpty().filter { entry ->
        matches(entry.name) || entry.labels.any(::matches)
    }

    suspend fun load() {
        // When begin() returns null no request is made; the returned attempt ties the later
        // complete or fail to this call.
        val attempt = owner.begin() ?: return
        project()
        try {
            val next = repository.history(clubId, query)
            // A cancellation during the fetch throws here, so the result goes to fail with the
            // cancelled flag instead of being completed.
            currentCoroutineContext().ensureActive()
            owner.complete(
                attempt,
                next,
                next.players,
                next.players.map { it.id },
                next.playersHasMore,
            )
        } catch (failed: Exception) {
            // Only an HTTP 404 counts as not-found, and any other exception is reported as a plain
            // failure.
            owner.fail(
                attempt,
                failed is VelviLinHttpError && failed.statusCode == 404,
                failed is CancellationException,
            )
            // Rethrowing lets coroutine cancellation reach the caller after the session has
            // recorded it.
            if (failed is CancellationException) throw failed
        } finally {
            // Runs on every outcome, including cancellation, so the screen always reflects the
            // session's final state.
            project()
        }
    }

    private fun project() {
        val next = owner.query
        // An empty or non-numeric year from the session becomes a null year in the Android query.
        query = AndroidHistoryQuery(next.year.toIntOrNull(), next.kind, next.sort, next.offset)
        retry = owner.revision
        content = owner.content
        players = owner.players
        loading = owner.loading
        // Maps the session's issue kind to the message shown, with null meaning no error.
        error = when (owner.issue) {
            HistoryIssue.NONE -> null
            HistoryIssue.NOT_FOUND -> "У клуба пока нет опубликованной истории."
            HistoryIssue.UNAVAILABLE -> "Не удалось загрузить историю. Повторите запрос."
        }
    }

}
