/*
 * Keeps a judge-setup screen's club list and event catalog in step with server responses.
 * refreshAccess hands the club-role fetch to deliver and applies the outcome inside notify: it
 * keeps only judge-granting roles, picks a club, and then calls loadEvents. loadEvents serves a
 * coordinator-cached catalog when one exists; otherwise it fetches one and merges only the
 * selected club's events into state. Each fetch captures a request number, and a result is applied
 * only if that number is still current, so selectClub, close and invalidating failures discard
 * responses still in flight. All state passes through getState and setState, so each step copies
 * the newest snapshot.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.session.AndroidClubRole

internal class AndroidJudgePreparedCatalogFlow(
    private val accountId: String?,
    private val token: String?,
    initialEventId: String?,
    initiallyExplicit: Boolean,
    private val coordinator: AndroidJudgePreparedRosterCoordinator,
    private val fetchClubs: (String) -> Result<List<AndroidClubRole>>,
    private val getState: () -> AndroidJudgeSetupUiState,
    private val setState: (AndroidJudgeSetupUiState) -> Unit,
    private val deliver: (() -> Unit) -> Unit,
    private val notify: (() -> Unit) -> Unit,
    private val cancelScopeWork: () -> Unit,
    private val selectSource: (AndroidJudgeEvent?) -> Unit,
    private val openSelectedSource: (Boolean) -> Unit,
    private val isClosed: () -> Boolean,
) {
    /**
     * Incremented by every refreshAccess and by close; an access result applies only while its
     * captured number still equals this value.
     */
    private var accessRequest = 0
    /**
     * Volatile because the isCurrent lambda passed to coordinator.catalog reads it inside the
     * delivered work, not only inside notify.
     */
    @Volatile
    private var catalogRequest = 0

    // Event requested at startup; applied once the matching club catalog arrives.
    private var pendingInitialSourceId: String? = initialEventId.takeIf { initiallyExplicit }

    /**
     * Runs once per startup request: the pending id is consumed even when no event matches both it
     * and the selected club, in which case selectSource receives null.
     */
    fun resolvePendingSource(events: List<AndroidJudgeEvent>) {
        val pendingId = pendingInitialSourceId ?: return
        val clubId = getState().selectedClubId
        selectSource(events.firstOrNull { it.id == pendingId && it.clubId == clubId })
        pendingInitialSourceId = null
    }

    /**
     * A manual pick cancels the startup request, so a catalog that arrives later cannot override
     * the user's choice.
     */
    fun userSelectedSource() {
        pendingInitialSourceId = null
    }

    fun refreshAccess(reopenRoster: Boolean = false) {
        val authToken = token ?: return
        // Numbering each request lets a slow earlier response be ignored once a newer refresh has
        // started.
        val request = ++accessRequest
        deliver {
            val outcome = fetchClubs(authToken)
            notify {
                val current = getState()
                // Only the latest access request may apply its result.
                if (isClosed() || request != accessRequest) return@notify
                outcome
                    .onSuccess { roles ->
                        val judgeRoles = roles.filter { it.grantsJudgeMode }
                        val selectedId = current.selectedClubId
                        // The selected club no longer grants judge mode, so the coordinator's data
                        // for it is dropped.
                        if (selectedId != null && judgeRoles.none { it.clubId == selectedId }) {
                            coordinator.clear(selectedId)
                        }
                        // With no judge roles left, every previously listed club is cleared, not
                        // only the selected one.
                        if (judgeRoles.isEmpty()) {
                            current.clubs.forEach { role -> coordinator.clear(role.clubId) }
                        }

                        // Keeps the current club if it is still a judge club, otherwise takes the
                        // first judge club. For example, selected "b" with judge roles [a, c]
                        // gives "a", and no roles gives null.
                        val nextClubId = current.selectedClubId
                            ?.takeIf { id -> judgeRoles.any { it.clubId == id } }
                            ?: judgeRoles.firstOrNull()?.clubId
                        val clubChanged = nextClubId != current.selectedClubId
                        val membershipChanged = judgeRoles != current.clubs
                        // Nothing changed, so only a stale error message is cleared and the
                        // selection and draft survive.
                        if (!clubChanged && !membershipChanged) {
                            if (current.error != null) {
                                setState(
                                    current.copy(
                                        error = null,
                                    )
                                )
                            }
                        } else {
                            // Pending scoped work is cancelled before state is replaced. Events
                            // are filtered to the remaining clubs, and a club switch also drops
                            // the event, draft, game and profiles.
                            cancelScopeWork()
                            setState(
                                current.copy(
                                    hasJudgeAccess = judgeRoles.isNotEmpty(),
                                    clubs = judgeRoles,
                                    selectedClubId = nextClubId,
                                    events = current.events.filter { event ->
                                        judgeRoles.any { role -> role.clubId == event.clubId }
                                    },
                                    selectedEventId = if (clubChanged) null else current.selectedEventId,
                                    draft = if (clubChanged) null else current.draft,
                                    activeGame = if (clubChanged) null else current.activeGame,
                                    playerProfilesById = if (clubChanged) emptyMap() else current.playerProfilesById,
                                    loading = false,
                                    error = null,
                                )
                            )
                        }
                        // After a club switch there is no selected event left to reopen, so the
                        // roster is reopened only when the club stayed the same.
                        if (judgeRoles.isNotEmpty()) {
                            loadEvents(reopenRoster = reopenRoster && !clubChanged)
                        } else {
                            // Reads getState() instead of current because an earlier setState in
                            // this callback may already have replaced the snapshot.
                            setState(
                                getState().copy(
                                    selectedClubId = null,
                                    events = emptyList(),
                                    selectedEventId = null,
                                    hasExplicitEventSelection = false,
                                    loading = false,
                                    playerProfilesById = emptyMap(),
                                    preparedLineups = emptyList(),
                                    preparedSnapshotIsComplete = false,
                                )
                            )
                        }
                    }
                    .onFailure { error ->
                        if (coordinator.invalidates(error)) {
                            // Bumping catalogRequest makes any catalog fetch still in flight
                            // discard its result after access is revoked.
                            catalogRequest++
                            cancelScopeWork()
                            selectSource(null)
                            current.clubs.forEach { role -> coordinator.clear(role.clubId) }
                            setState(
                                current.copy(
                                    hasJudgeAccess = false,
                                    clubs = emptyList(),
                                    selectedClubId = null,
                                    events = emptyList(),
                                    selectedEventId = null,
                                    draft = null,
                                    activeGame = null,
                                    loading = false,
                                    error = "Права судьи недоступны. Войдите снова или обратитесь к администратору клуба.",
                                    playerProfilesById = emptyMap(),
                                    preparedLineups = emptyList(),
                                    preparedSnapshotIsComplete = false,
                                    previewPreparedId = null,
                                    loadingPrepared = false,
                                )
                            )
                        } else if (current.clubs.isNotEmpty()) {
                            // A non-invalidating failure with clubs already known keeps the old
                            // role list and still refreshes events, without forcing past the
                            // cache.
                            loadEvents(reopenRoster = reopenRoster, manualRefresh = false)
                        } else {
                            // No clubs have ever loaded, so there is nothing to fall back on and
                            // only the error is shown.
                            setState(
                                current.copy(
                                    error = "Не удалось проверить права клуба. Повторите позже.",
                                )
                            )
                        }
                    }
            }
        }
    }

    fun loadEvents(reopenRoster: Boolean = false, manualRefresh: Boolean = false) {
        val authToken = token ?: return
        val clubId = getState().selectedClubId
        if (clubId != null) {
            // A cache hit is applied at once, without a request number or delivered work;
            // manualRefresh is passed to the coordinator along with the club id.
            coordinator.cachedCatalog(clubId, manualRefresh)?.let { cached ->
                resolvePendingSource(cached)
                setState(
                    getState().copy(
                        events = mergeClubCatalog(getState().events, clubId, cached),
                        loading = false,
                        error = null,
                    )
                )
                // A cached catalog reopens the selected source with false, since no forced refresh
                // took place.
                if (reopenRoster && getState().selectedEvent != null) {
                    openSelectedSource(false)
                }
                return
            }
        }

        catalogRequest++
        val request = catalogRequest
        deliver {
            // The coordinator stores the fetched catalog only if, at that moment, the flow is
            // open, this is still the newest request and the same club is selected.
            val outcome = if (clubId != null) {
                coordinator.catalog(
                    clubId = clubId,
                    manualRefresh = manualRefresh,
                    isCurrent = {
                        !isClosed() && request == catalogRequest && getState().selectedClubId == clubId
                    },
                )
            } else {
                // With no club selected, the catalog is fetched by token alone, and its result
                // later replaces the whole event list.
                coordinator.legacyCatalog(authToken)
            }
            notify {
                val current = getState()
                // Drops the result if the flow closed, a newer catalog request began, or the user
                // switched clubs while the fetch ran.
                if (isClosed() || request != catalogRequest || current.selectedClubId != clubId) return@notify
                outcome
                    .onSuccess { result ->
                        val fetchedEvents = if (clubId == null) {
                            result
                        } else {
                            // Only events of the requested club are kept, so another club's
                            // entries cannot enter its slice of the merged list.
                            result.filter { event -> event.clubId == clubId }
                        }
                        resolvePendingSource(fetchedEvents)
                        val newEvents = if (clubId == null) {
                            fetchedEvents
                        } else {
                            mergeClubCatalog(current.events, clubId, fetchedEvents)
                        }
                        val selected = current.selectedEventId
                        // The selection survives if nothing was selected or the selected id still
                        // exists for this club. For example, selected "e7" absent from the new
                        // list sets keepSelection to false.
                        val keepSelection = selected == null ||
                            newEvents.any { it.id == selected && it.clubId == clubId }
                        // The source is deselected before state is written, so nothing stays bound
                        // to an event that vanished.
                        if (!keepSelection) {
                            cancelScopeWork()
                            selectSource(null)
                        }
                        setState(
                            current.copy(
                                events = newEvents,
                                selectedEventId = if (keepSelection) selected else null,
                                activeGame = if (keepSelection) current.activeGame else null,
                                previewPreparedId = if (keepSelection) current.previewPreparedId else null,
                                draft = if (keepSelection) current.draft else null,
                                loading = false,
                                hasExplicitEventSelection = current.hasExplicitEventSelection && keepSelection,
                                preparedLineups = if (keepSelection) current.preparedLineups else emptyList(),
                                preparedSnapshotIsComplete = current.preparedSnapshotIsComplete && keepSelection,
                                error = null,
                            )
                        )
                        // Reopening uses the state just written, so it happens only if an event is
                        // still selected after the merge.
                        if (reopenRoster && getState().selectedEvent != null) {
                            openSelectedSource(manualRefresh)
                        }
                    }
                    .onFailure { error ->
                        if (coordinator.invalidates(error)) {
                            // Lost catalog access clears this club's cache and removes only its
                            // events; other clubs' events stay.
                            cancelScopeWork()
                            selectSource(null)
                            if (clubId != null) {
                                coordinator.clear(clubId)
                            }
                            val events = if (clubId == null) {
                                emptyList()
                            } else {
                                current.events.filter { event -> event.clubId != clubId }
                            }
                            setState(
                                current.copy(
                                    events = events,
                                    selectedEventId = null,
                                    activeGame = null,
                                    previewPreparedId = null,
                                    loadingPrepared = false,
                                    draft = null,
                                    loading = false,
                                    hasExplicitEventSelection = false,
                                    preparedLineups = emptyList(),
                                    preparedSnapshotIsComplete = false,
                                    submitting = false,
                                    error = "Нет доступа к списку игр клуба.",
                                )
                            )
                        } else {
                            // A transient failure keeps the existing catalog and selection and
                            // only reports the error.
                            setState(
                                current.copy(
                                    loading = false,
                                    error = "Не удалось загрузить турниры и вечера. Повторите проверку.",
                                )
                            )
                        }
                    }
            }
        }
    }

    /**
     * Forces a refresh past the cache, and reopens the roster only when the selected event is
     * prepared.
     */
    fun refreshCatalog() {
        loadEvents(
            reopenRoster = getState().selectedEvent?.prepared == true,
            manualRefresh = true,
        )
    }

    /**
     * Reselecting the current club does nothing. Otherwise catalogRequest is bumped, so a fetch
     * for the old club cannot apply.
     */
    fun selectClub(id: String) {
        val current = getState()
        if (id == current.selectedClubId) return
        catalogRequest++
        cancelScopeWork()
        selectSource(null)
        setState(
            current.copy(
                selectedClubId = id,
                selectedEventId = null,
                draft = null,
                activeGame = null,
                previewPreparedError = null,
                previewPreparedId = null,
                loadingPrepared = false,
                playerProfilesById = emptyMap(),
                preparedLineups = emptyList(),
                preparedSnapshotIsComplete = false,
                loading = false,
                submitting = false,
            )
        )
        // Loads the new club's catalog without reopening a roster, since the selection was just
        // cleared.
        loadEvents()
    }

    /**
     * Bumps both counters so every pending notify callback returns early.
     */
    fun close() {
        catalogRequest++
        accessRequest++
    }
}
