/*
 * Drives the judge's table setup screen: it keeps one AndroidJudgeSetupUiState and changes it only
 * through set, which re-derives the event selection in projectSelection and passes every result to
 * onState. Club and catalog loading goes to a lazily built AndroidJudgePreparedCatalogFlow, and
 * opening or choosing prepared lineups goes to AndroidJudgePreparedGameFlow. Both flows read and
 * write the same state through getter and set callbacks and share one
 * AndroidJudgePreparedRosterCoordinator. Seat edits are saved to the store's draft snapshot before
 * the state changes, and starting a game turns that draft into a saved game and launches it. Work
 * handed to deliver reports back through notify, where the request counter and the closed flag
 * drop replies that are no longer wanted.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.client.judge.JudgePreparedRosterPolicy
import app.velvilin.client.judge.JudgeSetupSession
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

/**
 * The defaulted function parameters make prepared lineups optional: with no overrides, fetching
 * yields an empty list, claiming always fails, event validation always passes and clubs come from
 * the initial state. The nullable source-based functions are handed to the coordinator next to
 * these defaults.
 */
class AndroidJudgeSetupController internal constructor(
    initial: AndroidJudgeSetupUiState,
    private val token: String?,
    private val store: AndroidSportsMafiaGameStore,
    private val fetchEvents: (String) -> Result<List<AndroidJudgeEvent>>,
    private val fetchEvent: (String, String) -> Result<AndroidUpcomingEvent>,
    private val search: AndroidJudgeRosterSearch,
    private val deliver: (() -> Unit) -> Unit,
    private val notify: (() -> Unit) -> Unit,
    private val onState: (AndroidJudgeSetupUiState) -> Unit,
    private val launchGame: (String) -> Unit,
    private val fetchPrepared: (String, String, String) -> Result<List<AndroidJudgePreparedLineup>> = { _, _, _ -> Result.success(emptyList()) },
    private val claimPrepared: (String, String, String) -> Result<AndroidJudgePreparedLineup> = { _, _, _ -> Result.failure(IllegalStateException("Unavailable")) },
    private val validatePreparedEvent: (String, String, String) -> Result<Boolean> = { _, _, _ -> Result.success(true) },
    private val fetchClubs: (String) -> Result<List<AndroidClubRole>> = { Result.success(initial.clubs) },
    private val accountId: String? = null,
    private val openClubGamesForEvent: (String, String) -> Unit = { _, _ -> },
    private val preparedSnapshotStore: AndroidJudgePreparedSnapshotStore? = null,
    private val fetchCatalogForClub: ((String, String) -> Result<List<AndroidJudgeEvent>>)? = null,
    private val fetchPreparedForSource: ((AndroidJudgeEvent, String) -> Result<List<AndroidJudgePreparedLineup>>)? = null,
    private val claimPreparedForSource: ((AndroidJudgeEvent, String, String) -> Result<AndroidJudgePreparedLineup>)? = null,
    private val validatePreparedSource: ((AndroidJudgeEvent, String) -> Result<Boolean>)? = null,
    private val playerCache: EventRosterPlayerSearchCache? = null,
) {
    // Set once by close and never cleared. It is marked volatile so the value written by close is
    // seen by the closed lambdas the flows call from the work handed to deliver.
    @Volatile private var closed = false
    // Each increment invalidates answers still in flight: confirmNewGame captures the value before
    // its work starts and ignores the reply if the counter has moved on by the time notify runs.
    private var eventRequest = 0
    // Holds the account- and club-scoped event selection that projectSelection reads. It is
    // updated whenever the user or a flow picks a source.
    private val setupSession = JudgeSetupSession(accountId, initial.selectedClubId)

    var state = initial
        private set
    // A single coordinator is shared by both flows and by confirmNewGame and updateDraft, so
    // claims, validation and lineup saves all go through the same snapshot store.
    private val preparedCoordinator = AndroidJudgePreparedRosterCoordinator(
        accountId,
        token,
        preparedSnapshotStore,
        fetchCatalogForClub,
        fetchEvents,
        fetchPreparedForSource,
        fetchPrepared,
        claimPreparedForSource,
        claimPrepared,
        validatePreparedSource,
        validatePreparedEvent,
    )
    // This is built lazily because it captures set and the state getter. The last lambda records
    // the chosen source in setupSession, as a prepared or a plain event according to its prepared
    // flag.
    private val preparedFlow by lazy {
        AndroidJudgePreparedGameFlow(
            token,
            preparedCoordinator,
            store,
            { state },
            ::set,
            { closed },
            fetchEvent,
            deliver,
            notify,
            { source -> if (source.prepared) setupSession.selectPreparedEvent(source.id) else setupSession.selectEvent(source.id) },
        )
    }
    // This is also built lazily, on its first use in init. The no-argument lambda does the same
    // invalidation as selectEvent, bumping the counter and cancelling the search and the prepared
    // flow before the catalog changes the source.
    private val catalogFlow by lazy {
        AndroidJudgePreparedCatalogFlow(
            accountId,
            token,
            initial.selectedEventId,
            initial.hasExplicitEventSelection,
            preparedCoordinator,
            fetchClubs,
            { state },
            ::set,
            deliver,
            notify,
            {
                // Bumping the counter here makes any pending confirmNewGame reply for the old
                // source fail its requestId check.
                eventRequest += 1
                search.cancel()
                preparedFlow.cancel()
            },
            { source ->
                if (source == null) setupSession.selectEvent(null)
                else if (source.prepared) setupSession.selectPreparedEvent(source.id)
                else setupSession.selectEvent(source.id)
            },
            { reopenFetch -> preparedFlow.open(reopenFetch) },
            { closed },
        )
    }

    // Rebuilds the first state from the cached prepared snapshot before any network call, so a
    // known catalog and its lineups show at once.
    init {
        var current = initial
        val clubId = current.selectedClubId
        // A snapshot is only looked for when a club is already selected. Without a club nothing is
        // read and the state keeps its initial events.
        val snapshot = if (clubId != null) preparedSnapshotStore?.read(accountId, clubId) else null
        if (snapshot != null && clubId != null) {
            val selected = snapshot.catalog.find { it.id == current.selectedEventId }
            // The cached catalog is merged into the existing event list for that club. Lineups are
            // only attached when the initially selected event is part of that catalog.
            val events = mergeClubCatalog(current.events, clubId, snapshot.catalog)
            val preparedLineups = selected?.let { event ->
                preparedSnapshotStore?.lineups(snapshot, event)
            }.orEmpty()
            current = current.copy(
                events = events,
                preparedLineups = preparedLineups,
                preparedSnapshotIsComplete = selected != null && preparedCoordinator.hasCompleteLineups(selected),
            )
        }
        // The match needs both the id and the selected club, so an event with the same id in
        // another club is not treated as the selection.
        val selected = current.events.find {
            it.id == current.selectedEventId && it.clubId == current.selectedClubId
        }
        // An explicit selection is registered with the session before projecting, so the
        // projection keeps it instead of choosing its own default.
        if (current.hasExplicitEventSelection) {
            if (selected != null && selected.prepared) setupSession.selectPreparedEvent(current.selectedEventId)
            else setupSession.selectEvent(current.selectedEventId)
        }
        // At this point state still holds initial, so projectSelection compares the merged events
        // with the initial ones. If the snapshot changed the list, the stored games are scanned
        // again.
        state = projectSelection(current)
        when {
            // Without a snapshot the event may not be in the list yet, and the projection may have
            // replaced the selection. The requested id and the explicit flag are therefore
            // restored directly, bypassing set.
            snapshot == null && initial.hasExplicitEventSelection -> {
                state = state.copy(
                    selectedEventId = initial.selectedEventId,
                    hasExplicitEventSelection = true,
                )
            }
            // With a snapshot, the catalog flow settles which source the cached catalog points to.
            // This call also creates the lazy catalogFlow.
            snapshot != null -> catalogFlow.resolvePendingSource(snapshot.catalog)
        }
        // The first state is published directly because set is not used in init.
        onState(state)
    }

    fun refreshAccess(reopenRoster: Boolean = false) = catalogFlow.refreshAccess(reopenRoster)
    fun loadEvents(reopenRoster: Boolean = false, manualRefresh: Boolean = false) = catalogFlow.loadEvents(reopenRoster, manualRefresh)

    fun refreshCatalog() = catalogFlow.refreshCatalog()

    fun selectClub(id: String) = catalogFlow.selectClub(id)

    // Changing the event cancels everything tied to the old one: the counter bump, the search
    // cancel and the prepared flow cancel make late answers for the previous source harmless.
    fun selectEvent(id: String?) {
        eventRequest += 1
        catalogFlow.userSelectedSource()
        search.cancel()
        preparedFlow.cancel()
        // A null id, or an id not found in the selected club, takes the plain path below and
        // clears the selection-related fields.
        val selected = id?.let { selectedId -> state.events.find { it.id == selectedId && it.clubId == state.selectedClubId } }
        // Prepared events are opened and selected by the prepared flow, which manages the draft
        // and lineups itself.
        if (selected?.prepared == true) {
            preparedFlow.open(selected, commit = true)
            return
        }
        // Choosing a plain event drops any draft and all prepared lineup data shown for the
        // previous source. The stored draft snapshot itself is left in the store.
        setupSession.selectEvent(id)
        set(
            state.copy(
                selectedEventId = id,
                hasExplicitEventSelection = true,
                draft = null,
                preparedSeatsBaseline = null,
                playerProfilesById = emptyMap(),
                preparedLineups = emptyList(),
                preparedSnapshotIsComplete = false,
                previewPreparedId = null,
                confirmPrepared = false,
                loadingPrepared = false,
            ),
        )
    }

    // Opens, in this order, a running game for the selection, the selected event's roster, or a
    // standalone club table without an event.
    fun openSelectedTable() {
        if (state.isPreviewOnly) return
        set(state)
        if (!state.canOpenTable) return
        // The selection is committed to the session and the state is projected again, so the
        // following steps see the committed choice.
        setupSession.commitSelection(state.selectedEventId)
        set(state)
        if (openExistingActiveSelectedTable()) return

        val selected = state.selectedEvent
        if (selected != null) {
            openSelectedEvent()
            return
        }

        // A standalone table needs a selected club and judge access. Otherwise nothing happens.
        val clubId = state.selectedClubId
            ?.takeIf { state.hasJudgeAccess }
            ?: return
        // Only one draft snapshot exists in the store. It is reused only if it is still in the
        // Setup phase and bound to this club with no event.
        val saved = store.loadDraftSnapshot()
        val existing = saved
            ?.takeIf { snapshot ->
                snapshot.currentPhase == SportsMafiaPhase.Setup &&
                    AndroidJudgeGameBinding.from(snapshot) == AndroidJudgeGameBinding(clubId, null)
            }
        // A stored draft for another table is kept untouched.
        if (saved != null && existing == null) {
            set(
                state.copy(
                    setupNotice = "Сначала завершите сохранённый набор стола: его данные останутся без изменений.",
                ),
            )
            // The draft for another table is neither overwritten nor opened. The user gets a
            // notice instead.
            return
        }
        // A new standalone draft is named after the club, for a club named X it is "Игра · X", and
        // falls back to a generic name if the club is not in the list. It is saved to the store
        // before being shown.
        val draft = existing ?: AndroidJudgeRosterDraft.createStandalone(
            title = state.clubs.find { it.clubId == clubId }?.clubName?.let { "Игра · $it" } ?: "Клубная игра",
            clubId = clubId,
        ).also(store::saveDraftSnapshot)
        set(
            state.copy(
                draft = draft,
                preparedSeatsBaseline = null,
                setupNotice = null,
                activeSearchSeat = null,
                suggestions = emptyList(),
                searching = false,
                searchFailed = false,
                swapSeat = null,
                confirmNewGame = false,
                preparedLineups = emptyList(),
                previewPreparedId = null,
                loadingPrepared = false,
            ),
        )
    }

    // Returns true only when it launched a stored game. The caller uses this to skip opening a new
    // roster.
    fun openExistingActiveSelectedTable(): Boolean {
        if (state.isPreviewOnly) return false
        val clubId = state.selectedClubId ?: return false
        val selected = state.selectedEvent
        // For a known event the source id comes from its game binding. Otherwise the raw selected
        // id is used, which may be null for a standalone table.
        val sourceId = selected?.let { AndroidJudgeGameBinding.forSource(it).sourceId } ?: state.selectedEventId
        // A game counts as running only when it has left Setup and has not reached Result, and is
        // bound to the same club and source. The first match in store order wins.
        val active = store.loadGameSnapshots().firstOrNull { snapshot ->
            snapshot.currentPhase != SportsMafiaPhase.Result &&
                snapshot.currentPhase != SportsMafiaPhase.Setup &&
                AndroidJudgeGameBinding.from(snapshot)?.let { binding ->
                    binding.clubId == clubId && binding.sourceId == sourceId
                } == true
        } ?: return false
        launchGame(active.id)
        return true
    }

    // Launches the stored running game whose binding equals the event's binding exactly. If there
    // is none, it opens the club's game list for that event, but only with judge access and a
    // token.
    fun continueEvent(eventId: String) {
        if (state.isPreviewOnly) return
        val clubId = state.selectedClubId ?: return
        val selected = state.events.find { it.id == eventId && it.clubId == clubId }
        // An event missing from the list still gets a binding made from the club and the raw event
        // id, so a stored game for it can still be found.
        val binding = selected?.let(AndroidJudgeGameBinding::forSource) ?: AndroidJudgeGameBinding(clubId, eventId)
        val active = store.loadGameSnapshots().firstOrNull {
            it.currentPhase != SportsMafiaPhase.Result &&
                it.currentPhase != SportsMafiaPhase.Setup &&
                AndroidJudgeGameBinding.from(it) == binding
        }
        if (active != null) {
            launchGame(active.id)
        } else if (
            state.hasJudgeAccess &&
            token != null &&
            !state.isPreviewOnly
        ) {
            openClubGamesForEvent(clubId, eventId)
        }
    }

    fun openSelectedEvent() = preparedFlow.open()

    fun refreshSelectedEvent() = loadEvents(reopenRoster = true, manualRefresh = true)

    fun previewPrepared(id: String) = preparedFlow.preview(id)

    fun selectPreparedLineup(id: String) = preparedFlow.select(id)

    fun restorePreparedSeats(): Boolean = preparedFlow.restoreSeats()

    // Brings back a stored Setup draft for the current club and source, but only when no draft is
    // on screen. Returns false if none matches.
    fun restoreLocalSeatingDraft(): Boolean {
        if (state.isPreviewOnly || state.draft != null) return false
        val clubId = state.selectedClubId ?: return false
        val sourceId = state.selectedEvent?.let { AndroidJudgeGameBinding.forSource(it).sourceId } ?: state.selectedEventId
        val draft = store.loadDraftSnapshot()
            ?.takeIf { snapshot ->
                val binding = AndroidJudgeGameBinding.from(snapshot)
                snapshot.currentPhase == SportsMafiaPhase.Setup &&
                    binding != null &&
                    binding.clubId == clubId &&
                    binding.sourceId == sourceId
            }
            ?: return false
        set(state.copy(draft = draft, preparedSeatsBaseline = null, setupNotice = null))
        return true
    }

    // Hides the roster and stops its search. The counter bump drops pending answers. The draft
    // snapshot stays in the store, so restoreLocalSeatingDraft can show it again later.
    fun closeRoster() {
        eventRequest += 1
        search.cancel()
        set(
            state.copy(
                draft = null,
                preparedSeatsBaseline = null,
                setupNotice = null,
                eventRoster = emptyList(),
                eventRosterLoading = false,
                eventRosterError = null,
                activeSearchSeat = null,
                suggestions = emptyList(),
                searching = false,
                searchFailed = false,
                swapSeat = null,
            ),
        )
    }

    fun retryEventRoster() = openSelectedEvent()

    // Accepts an event registration only if the draft is bound to the selected event and the
    // registration is in the loaded roster. Stale roster taps are ignored.
    fun chooseEventRosterEntry(seat: Int, registration: AndroidJudgeEventRosterEntry) {
        val draft = state.draft ?: return
        if (state.selectedEvent?.id != AndroidJudgeGameBinding.from(draft)?.eventId) return
        if (state.eventRoster.none { it.registrationId == registration.registrationId }) return
        val updated = AndroidJudgeRosterDraft.chooseEventRegistration(draft, seat, registration)
        // A null result means the player already holds another seat, and a notice is shown
        // instead.
        if (updated == null) {
            set(state.copy(setupNotice = "Этот игрок уже выбран на другом месте"))
            return
        }
        // Players with a non-blank id are remembered in the search cache, together with the
        // current club's name, so later local searches can suggest them.
        registration.playerId?.takeIf { it.isNotBlank() }?.let { playerId ->
            playerCache?.rememberSelected(
                AndroidJudgePlayerSuggestion(
                    id = playerId,
                    nickname = registration.nickname,
                    clubName = state.clubs.find { it.clubId == state.selectedClubId }?.clubName,
                ),
            )
        }
        search.cancel()
        // The seat stays active after the choice, and any earlier search results are cleared.
        updateDraft(updated)
        set(state.copy(activeSearchSeat = seat, suggestions = emptyList(), searching = false, searchFailed = false))
    }

    // The new name is saved at once, and then used as a search query for that seat.
    fun rename(seat: Int, name: String) {
        val draft = state.draft ?: return
        val updated = AndroidJudgeRosterDraft.rename(draft, seat, name)
        updateDraft(updated)
        set(state.copy(activeSearchSeat = seat, searching = name.trim().length >= 3, suggestions = emptyList(), searchFailed = false))
        requestRosterSearch(seat, name)
    }

    // Seats with no name are ignored. Otherwise it re-runs the search for the seat's current name.
    fun focusSeat(seat: Int) {
        val player = state.draft?.players?.find { it.seatNumber == seat } ?: return
        val name = player.name ?: return
        set(state.copy(activeSearchSeat = seat, searching = name.trim().length >= 3, suggestions = emptyList(), searchFailed = false))
        requestRosterSearch(seat, name)
    }

    // Unlike focusSeat, the loading indicator is forced on whatever the name's length.
    fun retrySearch(seat: Int) {
        val player = state.draft?.players?.find { it.seatNumber == seat } ?: return
        val name = player.name ?: return
        set(state.copy(searching = true, searchFailed = false))
        requestRosterSearch(seat, name)
    }

    fun chooseSuggestion(seat: Int, suggestion: AndroidJudgePlayerSuggestion) {
        val draft = state.draft ?: return
        val updated = AndroidJudgeRosterDraft.choose(draft, seat, suggestion)
        // A null result means the suggested player is already seated elsewhere.
        if (updated == null) {
            set(state.copy(setupNotice = "Этот игрок уже выбран на другом месте"))
            return
        }
        playerCache?.rememberSelected(suggestion)
        search.cancel()
        updateDraft(updated)
        set(
            state.copy(
                activeSearchSeat = null,
                suggestions = emptyList(),
                playerProfilesById = state.playerProfilesById + (suggestion.id to suggestion),
                searching = false,
                searchFailed = false,
            ),
        )
    }

    // Swapping takes two taps: the first records the seat in swapSeat, the second swaps it with
    // the tapped seat and clears the pending swap.
    fun swapSeat(seat: Int) {
        val draft = state.draft ?: return
        val first = state.swapSeat
        if (first == null) {
            set(state.copy(swapSeat = seat))
            return
        }
        search.cancel()
        updateDraft(AndroidJudgeRosterDraft.swap(draft, first, seat))
        set(state.copy(swapSeat = null, activeSearchSeat = null, suggestions = emptyList(), searching = false))
    }

    fun shuffle() = mutateDraft(AndroidJudgeRosterDraft::shuffle)

    fun clear() = mutateDraft(AndroidJudgeRosterDraft::clear)

    // If a game is already running, a confirmation is asked for first. Otherwise the new game
    // starts straight away.
    fun startGame() {
        if (state.activeGame != null) set(state.copy(confirmNewGame = true))
        else confirmNewGame()
    }

    fun confirmNewGame() {
        // While a prepared claim is in flight, further starts are ignored, so the same lineup is
        // never claimed twice at once.
        if (state.loadingPrepared) return
        val draft = state.draft
        val binding = draft?.let(AndroidJudgeGameBinding::from)
        // A prepared source applies only if the draft's bound source is a prepared event in the
        // same club whose tournament flag matches whether the binding has a tournament id.
        val bindingEvent = binding?.sourceId?.let { eventId ->
            state.events.find {
                it.id == eventId &&
                    it.clubId == binding.clubId &&
                    it.prepared &&
                    it.tournament == (binding.tournamentId != null)
            }
        }
        // The tournament context takes priority over the event context for both the lineup id and,
        // below, the prepared game id.
        val lineupId = draft?.tournamentContext?.lineupId
            ?: draft?.eventContext?.lineupId
        if (bindingEvent != null && lineupId != null && draft != null) {
            // The counter value is captured here and checked in notify. Any selection change,
            // roster close or close in the meantime makes the reply count as stale.
            val requestId = ++eventRequest
            set(state.copy(loadingPrepared = true))
            deliver {
                // A validation failure counts as invalid, and in that case no claim is made at
                // all.
                val validatedEvent = preparedCoordinator.validate(bindingEvent).getOrDefault(false)
                val loaded = if (validatedEvent) preparedCoordinator.claim(bindingEvent, lineupId) else null
                val boundGameId = draft.tournamentContext?.preparedGameId
                    ?: draft.eventContext?.preparedGameId
                notify {
                    // Answers for a closed controller or an outdated request are dropped.
                    if (closed || requestId != eventRequest) return@notify
                    set(state.copy(loadingPrepared = false))
                    val lineup = loaded?.getOrNull()
                    // The claimed lineup must match the event, the tournament flag, the lineup id
                    // and the draft's bound game id exactly, still be owned by setup, and have
                    // valid seats. Any mismatch blocks the start and closes the confirmation.
                    if (!validatedEvent || lineup == null || lineup.eventId != bindingEvent.id ||
                        lineup.tournament != bindingEvent.tournament || lineup.id != lineupId ||
                        lineup.gameId != boundGameId ||
                        !JudgePreparedRosterPolicy.ownsSetup(lineup.state, lineup.phase) ||
                        !AndroidJudgePreparedGame.validSeats(lineup)
                    ) {
                        set(
                            state.copy(
                                setupNotice = "Вечер отменён, игра изменилась или недоступна. Обновите игры перед стартом.",
                                confirmNewGame = false,
                            ),
                        )
                        return@notify
                    }
                    // The draft is only turned into a game after the server-side checks above have
                    // passed.
                    persistStartedDraft()
                }
            }
            return
        }
        // A plain event with status "cancelled" cannot start a new game. Prepared sources are
        // checked by the server instead, above.
        if (state.selectedEvent?.status == "cancelled") {
            set(state.copy(confirmNewGame = false, setupNotice = "Вечер отменён. Новый старт недоступен."))
            return
        }
        persistStartedDraft()
    }

    // Turns the draft into a saved game, clears the stored draft and launches the game. A game
    // already saved under the draft's id is never saved a second time.
    private fun persistStartedDraft() {
        val draft = state.draft
        val draftId = draft?.id
        if (store.loadGameSnapshots().any { it.id == draftId }) {
            set(
                state.copy(
                    confirmNewGame = false,
                    setupNotice = "Эта игра уже сохранена. Продолжите её или выберите следующую.",
                ),
            )
            return
        }
        // A missing draft, or a start that yields null, ends the call without changing anything.
        val game = draft?.let(AndroidJudgeRosterDraft::start) ?: return
        // The game is saved before the draft is cleared, so the seating is never missing from both
        // places at once.
        store.saveGameSnapshot(game)
        store.clearDraftSnapshot()
        set(state.copy(draft = null, preparedSeatsBaseline = null, confirmNewGame = false))
        launchGame(game.id)
    }

    fun requestPrepared() = set(state.copy(confirmPrepared = true))

    fun dismissPrepared() = set(state.copy(confirmPrepared = false, loadingPrepared = false))

    fun loadPrepared() = preparedFlow.selectPreview()

    fun cancelNewGame() = set(state.copy(confirmNewGame = false))

    fun cancelSwap() {
        search.cancel()
        set(state.copy(swapSeat = null, activeSearchSeat = null, suggestions = emptyList(), searching = false, searchFailed = false))
    }

    fun resumeGame() {
        state.activeGame?.id?.let(launchGame)
    }

    // After this, set ignores every update, the counter bump drops outstanding replies, and both
    // flows and the search are stopped.
    fun close() {
        closed = true
        eventRequest += 1
        preparedFlow.cancel()
        catalogFlow.close()
        search.cancel()
    }

    // Shared by shuffle and clear: the whole draft is transformed, and any search, suggestion list
    // and pending swap is reset, because seats may have moved.
    private fun mutateDraft(change: (SportsMafiaGameSnapshot) -> SportsMafiaGameSnapshot) {
        val draft = state.draft ?: return
        search.cancel()
        updateDraft(change(draft))
        set(
            state.copy(
                searching = false,
                searchFailed = false,
                suggestions = emptyList(),
                activeSearchSeat = null,
                swapSeat = null,
            ),
        )
    }

    // Every draft change passes through here. The local draft snapshot is always saved first, and
    // a prepared source also gets its lineup copy saved through the coordinator.
    private fun updateDraft(draft: SportsMafiaGameSnapshot) {
        store.saveDraftSnapshot(draft)
        val selected = state.selectedEvent
        val publishedLineupId = draft.tournamentContext?.lineupId
            ?: draft.eventContext?.lineupId
        // Only a prepared source needs its lineup copy stored as well.
        val publication = !(
            selected != null && selected.prepared && publishedLineupId != null &&
                !preparedCoordinator.saveDraft(selected.clubId, publishedLineupId, draft)
            )
        set(
            state.copy(
                draft = draft,
                setupNotice = if (!publication) {
                    "Изменение сохранено для текущей игры, но не удалось закрепить её копию для переключения."
                } else {
                    null
                },
                preparedSnapshotIsComplete = state.preparedSnapshotIsComplete && publication,
            ),
        )
    }

    // The single way to change the state after init. Updates after close are dropped, and every
    // accepted state is projected before it is published.
    private fun set(next: AndroidJudgeSetupUiState) {
        if (closed) return
        state = projectSelection(next)
        onState(state)
    }

    // Overwrites the selection fields of next with what the session and the event list give. A
    // selectedEventId set by the caller can therefore be replaced here.
    private fun projectSelection(next: AndroidJudgeSetupUiState): AndroidJudgeSetupUiState {
        // The session's scope follows the club in the incoming state, so a club change is applied
        // before projecting.
        setupSession.changeScope(
            accountId = accountId,
            clubId = next.selectedClubId,
        )
        val projection = AndroidJudgeSetupProjection.project(
            events = next.events,
            session = setupSession,
            nowMillis = System.currentTimeMillis(),
            hasJudgeAccess = next.hasJudgeAccess,
        )
        // Stored games are only rescanned when the event list or the club changes.
        val continuations = if (
            next.events == state.events &&
            next.selectedClubId == state.selectedClubId
        ) {
            state.localContinuationEventIds
        } else {
            // The set collects the ids of events in the selected club that have a running stored
            // game, kept only while the projection still lists the event as unfinished.
            store.loadGameSnapshots().asSequence()
                .filter { snapshot ->
                    snapshot.currentPhase != SportsMafiaPhase.Result &&
                        snapshot.currentPhase != SportsMafiaPhase.Setup
                }
                .mapNotNull(AndroidJudgeGameBinding::from)
                .filter { it.clubId == next.selectedClubId && it.eventId != null }
                .mapNotNull { binding ->
                    binding.eventId?.takeIf(projection.unfinishedEventIds::contains)
                }
                .toSet()
        }
        // The table cannot be opened while a roster or a prepared load is in progress. activeGame
        // is not passed here; preparationBlocked is always false.
        val availability = projection.availability(
            isPreparing = next.loadingRoster || next.loadingPrepared,
            preparationBlocked = false,
            scopeMatches = next.selectedClubId == projection.clubId,
        )
        return next.copy(
            selectedEventId = projection.selectedEventId,
            hasExplicitEventSelection = projection.hasExplicitSelection,
            currentEventIds = projection.currentEventIds,
            unfinishedEventIds = projection.unfinishedEventIds,
            localContinuationEventIds = continuations,
            canOpenTable = availability.canOpenTable,
        )
    }

    // Adds search results to the known profiles. The new entries replace existing ones with the
    // same id, and among duplicates in the results the last one wins.
    private fun Map<String, AndroidJudgePlayerSuggestion>.merge(
        results: List<AndroidJudgePlayerSuggestion>,
    ): Map<String, AndroidJudgePlayerSuggestion> = this + results.associateBy(AndroidJudgePlayerSuggestion::id)

    // Without a player cache, it does one remote search. With a cache, local matches are shown
    // first and then replaced by the remote answer.
    private fun requestRosterSearch(seat: Int, query: String) {
        val clubName = state.clubs.find { it.clubId == state.selectedClubId }?.clubName
        val localCache = playerCache
        if (localCache == null) {
            // The callback is ignored once the draft is gone or another seat has focus. A failure
            // shows an empty list with the error flag set.
            search.request(seat, query, clubName) { requestSeat, result ->
                if (state.draft == null || state.activeSearchSeat != requestSeat) return@request
                val results = result.getOrDefault(emptyList())
                set(state.copy(searching = false, suggestions = results, playerProfilesById = state.playerProfilesById.merge(results), searchFailed = result.isFailure))
            }
            return
        }
        // Players already seated elsewhere are excluded from the suggestions.
        val authoritativePlayerIds = state.draft?.players.orEmpty()
            .filter { it.seatNumber != seat }
            .mapNotNull { it.sourceUserId }
            .toSet()
        // Both callbacks check the seat captured at request time against activeSearchSeat, so
        // results for a seat the user has left are dropped.
        search.requestLocalFirst(
            query = query,
            clubName = clubName,
            cache = localCache,
            accountId = accountId,
            clubId = state.selectedClubId,
            excludedIds = authoritativePlayerIds,
            onLocal = { results ->
                if (state.draft == null || state.activeSearchSeat != seat) return@requestLocalFirst
                set(
                    state.copy(
                        searching = query.trim().length >= 3,
                        suggestions = results,
                        playerProfilesById = state.playerProfilesById.merge(results),
                        searchFailed = false,
                    ),
                )
            },
            onRemote = { result ->
                if (state.draft == null || state.activeSearchSeat != seat) return@requestLocalFirst
                val results = result.getOrDefault(emptyList())
                set(state.copy(searching = false, suggestions = results, playerProfilesById = state.playerProfilesById.merge(results), searchFailed = result.isFailure))
            },
        )
    }
}
