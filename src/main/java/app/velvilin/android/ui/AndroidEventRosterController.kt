/*
 * Runs the roster-editing flow for one event: a manager stages registered players or guests in a
 * picker, then writes them to the repository one at a time, or removes a single registration. All
 * screen state is Compose state with private setters, so only this controller changes it. A
 * generation counter is bumped whenever the picker or target resets, and every search, warmup or
 * write callback compares the generation it captured before touching state, so late results are
 * dropped. `prepare` must run before the other actions, because they need `event` and `canManage`.
 * Each successful write reloads the event and hands it to `onUpdated`.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.game.AndroidJudgeRosterSearch
import app.velvilin.android.game.EventRosterPlayerSearchCache
import app.velvilin.android.network.AndroidEventRosterRepository
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.network.isCanonicalPlayerUuid
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.events.RegistrationMember
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * `deliverToUi` runs the block inline by default, so warmup results are applied on
 * `clubWarmDispatcher` unless a caller supplies a block that switches threads. When `playerSearch`
 * is null there is no search at all, and when `playerCache` is null the picker uses only the plain
 * remote request.
 */
internal class AndroidEventRosterController(
    private val repository: AndroidEventRosterRepository,
    private val scope: CoroutineScope,
    private val playerSearch: AndroidJudgeRosterSearch? = null,
    private val playerCache: EventRosterPlayerSearchCache? = null,
    /** Loads a club's players for picker-open warmup. */
    private val clubPlayerWarm: ((String) -> Result<List<AndroidJudgePlayerSuggestion>>)? = null,
    /** Runs a block that applies warmup results to UI state. */
    private val deliverToUi: ((() -> Unit) -> Unit) = { block -> block() },
    /** Dispatcher the club warmup runs on. */
    private val clubWarmDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private var onUpdated: (AndroidUpcomingEvent) -> Unit = {},
) {
    var event by mutableStateOf<AndroidUpcomingEvent?>(null)
        private set
    var canManage by mutableStateOf(false)
        private set
    var addDialogOpen by mutableStateOf(false)
        private set
    var nickname by mutableStateOf("")
        private set
    var suggestions by mutableStateOf<List<AndroidJudgePlayerSuggestion>>(emptyList())
        private set
    var pendingAdditions by mutableStateOf<List<AddEntry>>(emptyList())
        private set
    var searching by mutableStateOf(false)
        private set
    var searchFailed by mutableStateOf(false)
        private set
    /** True while the typed query is blank. */
    var showingSavedPlayers by mutableStateOf(false)
        private set
    var removeTarget by mutableStateOf<RegistrationMember?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var userId: String? = null
    private var job: Job? = null
    private var clubWarmJob: Job? = null
    // Marked volatile because the warmup coroutine can read it on `clubWarmDispatcher` while the
    // other methods bump it.
    @Volatile
    private var generation = 0

    data class AddEntry(
        val nickname: String,
        val playerId: String? = null,
    ) {
        /** Stable dedupe/removal key: player id wins over nickname. */
        val key: String
            get() = when {
                // For example, id "ABC" gives "player:abc" and nickname " Ann " gives "guest:ann".
                // Case or spacing differences therefore collapse into one entry, and a guest never
                // collides with a player of the same name.
                playerId != null -> "player:${playerId.lowercase(Locale.ROOT)}"
                else -> "guest:${nickname.trim().lowercase(Locale.ROOT)}"
            }
    }

    /** Replaces the callback invoked after the roster is refreshed. */
    fun updateCallback(callback: (AndroidUpcomingEvent) -> Unit) {
        onUpdated = callback
    }

    /** Resets roster state only when the event, club, user or management right changes. */
    fun prepare(event: AndroidUpcomingEvent, session: AndroidSession?) {
        // The comparison reads the previous `event`, `userId` and `canManage`, so it must run
        // before they are overwritten below. On the first call `this.event` is null, the ids
        // differ, and the state is reset.
        val nextCanManage = canManageEventRoster(event, session)
        val targetChanged = this.event?.id != event.id ||
            this.event?.clubId != event.clubId ||
            userId != session?.userId ||
            canManage != nextCanManage
        if (targetChanged) {
            // Bumping the generation makes every in-flight search, warmup and write ignore its own
            // result.
            generation += 1
            job?.cancel()
            clubWarmJob?.cancel()
            // Cleared here because a cancelled write's finally block will not reset `busy` once
            // the generation has moved on.
            busy = false
            addDialogOpen = false
            removeTarget = null
            nickname = ""
            pendingAdditions = emptyList()
            playerSearch?.cancel()
            clearSearch()
        }
        this.event = event
        userId = session?.userId
        canManage = nextCanManage
        // Any earlier error is cleared on every call, even when the target is unchanged.
        error = null
        // This applies even when nothing changed, so a user without rights never keeps an open
        // picker, removal target or typed text.
        if (!nextCanManage) {
            addDialogOpen = false
            removeTarget = null
            nickname = ""
            clearSearch()
        }
    }

    fun beginAdd() {
        if (!canManage || busy) return
        // A new picker session starts a new generation, so callbacks from an earlier session
        // cannot fill this one.
        generation += 1
        error = null
        nickname = ""
        pendingAdditions = emptyList()
        clearSearch()
        addDialogOpen = true
        // Opening the picker preloads the club's players.
        warmClubPlayers()
        // Runs the blank query once. This sets `showingSavedPlayers` and, when a cache is present,
        // asks for local results before the user types.
        updateNickname("")
    }

    fun updateNickname(value: String) {
        // Text is capped at 100 characters. Callbacks compare against this capped value through
        // `query`.
        nickname = value.take(100)
        suggestions = emptyList()
        showingSavedPlayers = value.isBlank()
        val searchGeneration = generation
        val trimmedEvent = event
        val query = nickname
        val searchCache = playerCache
        val searchClient = playerSearch
        val clubName = trimmedEvent?.club
        val involvedPlayerIds = pendingAdditions.mapNotNull { it.playerId }.toSet()
        // A remote search needs at least three non-space characters. For example, " ab " trims to
        // two and stays local-only, while "Ann" qualifies.
        val remote = addDialogOpen && canManage &&
            query.trim().length >= 3 &&
            trimmedEvent != null && searchClient != null
        searching = remote
        searchFailed = false
        // A slower older request can never replace the current text or scope.
        if (addDialogOpen && canManage && clubName != null && searchCache != null && searchClient != null) {
            // Cached local results are shown first, then the finished result.
            searchClient.requestLocalFirst(
                query = query,
                clubName = clubName,
                cache = searchCache,
                accountId = userId,
                clubId = trimmedEvent?.clubId,
                excludedIds = involvedPlayerIds,
                onLocal = { local ->
                    if (generation != searchGeneration || !addDialogOpen || nickname != query) return@requestLocalFirst
                    suggestions = local.filter { isCanonicalPlayerUuid(it.id) }
                    searching = remote
                },
                onRemote = { result ->
                    if (generation != searchGeneration || !addDialogOpen || nickname != query) return@requestLocalFirst
                    result.onSuccess { merged ->
                        suggestions = merged.filter { isCanonicalPlayerUuid(it.id) }
                    }
                    searchFailed = result.isFailure
                    searching = false
                },
            )
            return
        }
        // Without the cache path and with too short a query, any earlier request is cancelled and
        // suggestions stay empty.
        if (!remote) {
            searchClient?.cancel()
            return
        }
        // A fixed seat is passed. Staleness is judged by the controller's own generation, the open
        // dialog and the unchanged text.
        searchClient.request(
            seat = 0,
            query = query,
            clubName = trimmedEvent.club,
        ) { _, result ->
            if (generation != searchGeneration || !addDialogOpen || nickname != query) return@request
            // On failure `raw` is empty, so old suggestions are cleared and `searchFailed` is set.
            val raw = result.getOrNull().orEmpty()
            suggestions = raw.filter { isCanonicalPlayerUuid(it.id) }
            searchFailed = result.isFailure
            searching = false
        }
    }

    fun selectPlayer(player: AndroidJudgePlayerSuggestion) {
        // Only canonical ids can be staged, which matches the filter applied to every suggestion
        // list.
        if (!addDialogOpen || busy || !isCanonicalPlayerUuid(player.id)) return
        val entry = AddEntry(nickname = player.nickname.trim(), playerId = player.id)
        // Re-tapping a staged player is a safe uncheck.
        if (pendingAdditions.any { it.key == entry.key }) {
            // The player is matched by key, so a second tap removes an already staged player
            // instead of adding it again.
            pendingAdditions = pendingAdditions.filterNot { it.key == entry.key }
            return
        }
        // Cancels any older request still in flight.
        playerSearch?.cancel()
        // The selection is remembered in the cache before it is staged.
        playerCache?.rememberSelected(player)
        pendingAdditions = pendingAdditions + entry
        error = null
        // The search was just cancelled and will not report back, so its flags are reset here.
        searching = false
        searchFailed = false
    }

    /** Notes the currently-typed guest without closing the picker. */
    fun queueGuest() {
        val value = nickname.trim()
        if (!addDialogOpen || busy || value.isBlank()) return
        val entry = AddEntry(nickname = value)
        // For example, "Ann" and " ann" share the key "guest:ann", so the second one sets an error
        // and is not queued.
        if (pendingAdditions.any { it.key == entry.key }) {
            error = "Этот гость уже выбран для добавления."
            return
        }
        pendingAdditions = pendingAdditions + entry
        // The text is cleared directly instead of through `updateNickname`, so no new search
        // starts. `clearSearch` resets the flags.
        nickname = ""
        clearSearch()
        error = null
    }

    fun removePending(entry: AddEntry) {
        if (busy) return
        pendingAdditions = pendingAdditions.filterNot { it.key == entry.key }
    }

    fun dismissAdd() {
        if (busy) return
        // Late search or warmup results after the picker closes are dropped because the generation
        // no longer matches.
        generation += 1
        clubWarmJob?.cancel()
        playerSearch?.cancel()
        clearSearch()
        addDialogOpen = false
        pendingAdditions = emptyList()
    }

    fun requestRemove(member: RegistrationMember) {
        if (!canManage || busy) return
        error = null
        removeTarget = member
    }

    fun dismissRemove() {
        // While a removal is in flight, the confirmation target stays in place.
        if (!busy) removeTarget = null
    }

    /** Queues a typed nickname, then submits the pending batch. */
    fun add() {
        // Typed text is queued only when nothing is staged yet. With staged entries, any typed
        // text is left unsent.
        if (pendingAdditions.isEmpty() && nickname.isNotBlank()) queueGuest()
        submitPending()
    }

    /** Submits the staged players. */
    fun addSelected() = submitPending()

    /** Queues the typed guest. */
    fun addGuest() = queueGuest()

    /** Submits pending additions one at a time. */
    fun submitPending() {
        val currentEvent = event
        if (currentEvent == null || !canManage || busy || pendingAdditions.isEmpty()) return
        busy = true
        error = null
        // Captured so that a reset during the loop stops further writes and stops later state
        // updates.
        val requestGeneration = generation
        job = scope.launch {
            var added = 0
            var alreadyInRoster = 0
            var failureMessage: String? = null
            var canonicalRoster = true
            try {
                try {
                    // Each pass reads the head entry and drops it only after the write finishes.
                    // On a failure the failing entry and everything after it remain staged.
                    while (generation == requestGeneration && pendingAdditions.isNotEmpty()) {
                        val entry = pendingAdditions.first()
                        var duplicate = false
                        try {
                            repository.add(
                                eventId = currentEvent.id,
                                clubId = currentEvent.clubId,
                                nickname = entry.nickname,
                                playerId = entry.playerId,
                            )
                        } catch (error: VelviLinHttpError) {
                            // Any other HTTP error is rethrown and ends the loop through the outer
                            // catch.
                            if (error.errorCode !in setOf("player_already_in_roster", "nickname_already_in_roster")) throw error
                            // Already in the roster: counted apart from new additions.
                            alreadyInRoster += 1
                            duplicate = true
                        }
                        // A reset happened during the write. Returning here leaves the newer
                        // generation's list and flags alone, and the finally block skips `busy`.
                        if (generation != requestGeneration) return@launch
                        pendingAdditions = pendingAdditions.drop(1)
                        if (!duplicate) added += 1
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so a cancelled job is not reported as a failed add.
                    throw cancelled
                } catch (failure: Exception) {
                    if (generation == requestGeneration) {
                        failureMessage = rosterAddErrorMessage(failure)
                    }
                }
                if (generation != requestGeneration) return@launch
                // Any change refreshes the roster from the server.
                if (added > 0 || alreadyInRoster > 0) {
                    val failureText = when {
                        added == 0 ->
                            "Участник уже в составе, но состав не удалось обновить. Нажмите «Обновить состав»."
                        else -> refreshFailureMessage(added)
                    }
                    canonicalRoster = refreshAfterMutation(currentEvent, requestGeneration, failureText)
                }
                when {
                    failureMessage != null -> {
                        // For example, two writes succeed, one is a duplicate, then one fails. The
                        // message reports 2 added and 1 already present, then the failure text,
                        // and says the rest are kept for retry.
                        error = buildString {
                            // Report what succeeded before the failing write.
                            append("Добавлено ")
                            append(added)
                            append(". Уже в составе: ")
                            append(alreadyInRoster)
                            append(". ")
                            append(failureMessage)
                            append(" Неотправленные участники сохранены для повтора.")
                            if (!canonicalRoster) append(" Состав не удалось обновить.")
                        }
                    }
                    // The dialog closes only when every entry was sent. After a failure it stays
                    // open with the remaining entries.
                    pendingAdditions.isEmpty() -> {
                        addDialogOpen = false
                        nickname = ""
                        // Players already in the roster are reported instead of closing silently.
                        if (alreadyInRoster > 0 && canonicalRoster) {
                            error =
                                "Добавлено ${added}. Уже в составе: ${alreadyInRoster}."
                        }
                    }
                }
            } finally {
                // Never clear a newer generation's busy flag.
                if (generation == requestGeneration) busy = false
            }
        }
    }

    private fun refreshFailureMessage(addedCount: Int): String {
        // Uses a singular sentence for one player and a counted sentence otherwise.
        if (addedCount == 1) {
            return "Участник добавлен, но состав не удалось обновить. Нажмите «Обновить состав»."
        }
        return "Добавлено $addedCount участников, но состав не удалось обновить. Нажмите «Обновить состав»."
    }

    fun removeConfirmed() {
        // Needs both a loaded event and a chosen removal target. Without either, nothing happens.
        val currentEvent = event ?: return
        val member = removeTarget ?: return
        if (!canManage || busy) return
        busy = true
        error = null
        val requestGeneration = generation
        job = scope.launch {
            try {
                repository.remove(
                    eventId = currentEvent.id,
                    clubId = currentEvent.clubId,
                    registrationId = member.id,
                )
                // If a reset happened meanwhile, the removal still took place on the server, but
                // this generation's state is left untouched.
                if (generation != requestGeneration) return@launch
                removeTarget = null
                // The refresh result is not needed here, because a failed refresh already sets the
                // given message as the error.
                refreshAfterMutation(
                    currentEvent,
                    requestGeneration,
                    "Участник удалён, но состав не удалось обновить. Нажмите «Обновить состав».",
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (generation == requestGeneration) {
                    // `removeTarget` is kept on failure, so the confirmation stays available for a
                    // retry.
                    error = "Не удалось удалить участника. Состав не изменён; проверьте его и повторите попытку."
                }
            } finally {
                if (generation == requestGeneration) busy = false
            }
        }
    }

    // Returns true only when the reloaded event is applied. A thrown error, a stale generation or
    // a different event id all return false, and the message is set only if the generation still
    // matches.
    private suspend fun refreshAfterMutation(
        target: AndroidUpcomingEvent,
        requestGeneration: Int,
        refreshFailureMessage: String,
    ): Boolean {
        val refreshed = try {
            repository.refresh(target.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Mutation already happened; keep it visible and ask for refresh.
            if (generation == requestGeneration) error = refreshFailureMessage
            return false
        }
        return if (generation == requestGeneration && refreshed.id == target.id) {
            accept(refreshed)
            true
        } else {
            if (generation == requestGeneration) error = refreshFailureMessage
            false
        }
    }

    // Updates the shown event and passes it to the caller's callback, in that order.
    private fun accept(next: AndroidUpcomingEvent) {
        event = next
        onUpdated(next)
    }

    private fun clearSearch() {
        suggestions = emptyList()
        searching = false
        searchFailed = false
        showingSavedPlayers = false
    }

    /** Preloads the club's players into the cache when it needs them. */
    private fun warmClubPlayers() {
        // The warmup is skipped when the user, club id, cache or loader is missing, or when the
        // cache reports it does not need this club.
        val actor = userId?.takeIf(String::isNotBlank) ?: return
        val clubId = event?.clubId?.takeIf(String::isNotBlank) ?: return
        val cache = playerCache ?: return
        val warm = clubPlayerWarm ?: return
        if (!cache.needsClubWarm(actor, clubId)) return
        val warmGeneration = generation
        // Only one warmup runs at a time; starting a new one cancels the previous one.
        clubWarmJob?.cancel()
        clubWarmJob = scope.launch(clubWarmDispatcher) {
            // A loader failure is captured rather than thrown, so it is silently ignored when
            // delivered.
            val result = runCatching { warm(clubId).getOrThrow() }
            // UI state is only touched through deliverToUi.
            deliverToUi {
                // Besides the generation and open dialog, the user and club must still be the ones
                // the warmup started with.
                if (generation != warmGeneration || !addDialogOpen ||
                    userId != actor || event?.clubId != clubId
                ) {
                    return@deliverToUi
                }
                result.onSuccess { players ->
                    cache.rememberClubPlayers(actor, clubId, players)
                    // Staged ids are lowercased here before being passed as `excludedIds`.
                    val selfIds = pendingAdditions.mapNotNull { it.playerId }
                        .map { it.lowercase(Locale.ROOT) }
                        .toSet()
                    // The lookup uses the text typed now, not the text at warmup start, so the
                    // merged list matches what the user sees.
                    val local = cache.find(
                        query = nickname,
                        preferredClub = event?.club.orEmpty(),
                        accountId = actor,
                        clubId = clubId,
                        excludedIds = selfIds,
                    )
                    // Local matches are merged into the current suggestions rather than replacing
                    // them, so results that arrived from a search are kept.
                    val merged = mergeRosterSuggestions(
                        current = suggestions,
                        local = local,
                        excludedIds = selfIds,
                    )
                    suggestions = merged
                }
            }
        }
    }
}

internal fun canManageEventRoster(
    event: AndroidUpcomingEvent,
    session: AndroidSession?,
): Boolean {
    // Only scheduled or draft events with a non-blank club id qualify, and a null session is
    // rejected before any role is checked.
    if (session == null || event.status !in setOf("scheduled", "draft") ||
        event.clubId.isBlank()
    ) {
        return false
    }
    // Club ids are compared case-insensitively, and one matching role that grants judge mode is
    // enough.
    return session.clubRoles.any {
        it.clubId.equals(event.clubId, ignoreCase = true) && it.grantsJudgeMode
    }
}

internal fun mergeRosterSuggestions(
    current: List<AndroidJudgePlayerSuggestion>,
    local: List<AndroidJudgePlayerSuggestion>,
    excludedIds: Set<String>,
): List<AndroidJudgePlayerSuggestion> = (current + local)
    .mapNotNull { suggestion ->
        val id = suggestion.id.lowercase()
        // The id is lowercased only for the excludedIds lookup, so excluded ids must already be
        // lowercase to match. Suggestions whose id is not a canonical player UUID are dropped.
        suggestion.takeIf { isCanonicalPlayerUuid(suggestion.id) && id !in excludedIds }
    }
    .distinctBy { it.id.lowercase() }
    .take(24)

internal fun rosterAddErrorMessage(error: Throwable): String =
    when {
        // Known error codes are checked before the bare 404 case. A 404 without one of these codes
        // gets the server message, and any other error gets the generic retry text.
        error is VelviLinHttpError && error.errorCode == "player_already_in_roster" ->
            "Этот игрок уже записан на вечер."
        error is VelviLinHttpError && error.errorCode == "nickname_already_in_roster" ->
            "Этот ник уже есть в составе вечера."
        error is VelviLinHttpError && error.errorCode == "player_not_found" ->
            "Выбранный профиль больше недоступен. Обновите поиск и выберите игрока снова."
        error is VelviLinHttpError && error.errorCode == "event_not_found" ->
            "Событие больше недоступно. Обновите список игр и попробуйте снова."
        error is VelviLinHttpError && error.statusCode == 404 ->
            "Функция или событие недоступны на сервере."
        else ->
            "Не удалось добавить участника. Проверьте состав и повторите попытку."
    }
