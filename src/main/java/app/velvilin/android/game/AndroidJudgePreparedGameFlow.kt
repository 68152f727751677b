/*
 * Opens a judge's source event and lets the judge take one of its prepared lineups, keeping the
 * setup screen state and the saved drafts consistent. `open` and `claim` follow the same pattern.
 * Each bumps `request` and writes a loading state, then runs the loading work inside `deliver`. It
 * applies the results inside `notify`, but only if no newer request started and the flow is not
 * closed. The class holds no screen state of its own: every step reads `getState()` and writes a
 * modified copy through `setState`, while drafts and games are stored through `gameStore` and
 * `coordinator`. `preview`, `select` and `restoreSeats` look rows up in `preparedLineups`, so they
 * only work after a prepared `open` has filled that list.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.client.judge.JudgePreparedRosterPolicy
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

/**
 * Loading work runs inside the block passed to `deliver`. Every state change that depends on that
 * work is made inside the block passed to `notify`, after the `isCurrent` check.
 */
internal class AndroidJudgePreparedGameFlow(
    private val token: String?,
    private val coordinator: AndroidJudgePreparedRosterCoordinator,
    private val gameStore: AndroidSportsMafiaGameStore,
    private val getState: () -> AndroidJudgeSetupUiState,
    private val setState: (AndroidJudgeSetupUiState) -> Unit,
    private val isClosed: () -> Boolean,
    private val fetchEvent: (String, String) -> Result<AndroidUpcomingEvent>,
    private val deliver: ((() -> Unit) -> Unit),
    private val notify: ((() -> Unit) -> Unit),
    private val commitSource: (AndroidJudgeEvent) -> Unit,
) {
    // Bumped on every new load or claim so that stale callbacks are ignored.
    @Volatile
    private var request: Int = 0

    /**
     * Makes any pending `open` or `claim` result stale, so its `notify` block returns without
     * touching state. Loading flags already set by that request are not reset here.
     */
    fun cancel() {
        request += 1
    }

    /**
     * Reloads the currently selected event. Does nothing when no event is selected.
     */
    fun open(forceRefresh: Boolean = false) {
        val source = getState().selectedEvent ?: return
        open(source = source, forceRefresh = forceRefresh)
    }

    /**
     * With `commit` the source becomes the selected event once results arrive. Without it, the
     * result is dropped if the judge has selected a different event in the meantime. A null token
     * returns before any loading flag is set.
     */
    fun open(source: AndroidJudgeEvent, forceRefresh: Boolean = false, commit: Boolean = false) {
        val token = this.token ?: return
        request += 1
        val expected = request
        // A prepared source shows `loadingPrepared` and does not request a selection afterwards. A
        // normal source shows the opposite: no `loadingPrepared`, and
        // `requestSelectionAfterPrepared` is set.
        setState(
            getState().copy(
                loadingRoster = true,
                setupNotice = null,
                requestSelectionAfterPrepared = !source.prepared,
                rosterError = null,
                loadingPrepared = source.prepared,
            )
        )
        deliver {
            // Exactly one remote call runs. Normal sources fetch the event itself for its
            // registrations, and prepared sources load lineups instead. The lambda lets the
            // coordinator check whether this request is still current while it works.
            val sourceResult = if (source.prepared) null else fetchEvent(source.id, token)
            val lineupResult = if (!source.prepared) {
                Result.success(emptyList())
            } else {
                coordinator.lineups(source = source, manualRefresh = forceRefresh) {
                    isCurrent(expected)
                }
            }
            // The active game is the first stored snapshot bound to this source whose phase is
            // neither Setup nor Result, i.e. a game in progress.
            val savedGame = gameStore.loadGameSnapshots().firstOrNull { game ->
                game.currentPhase != SportsMafiaPhase.Result &&
                    game.currentPhase != SportsMafiaPhase.Setup &&
                    matchesSource(game, source)
            }
            val draftCandidate = gameStore.loadDraftSnapshot()
            notify {
                if (!isCurrent(expected) || (!commit && getState().selectedEventId != source.id)) return@notify
                val current = getState()
                val preparedFailure = lineupResult.exceptionOrNull()
                // `coordinator.invalidates` decides whether the cached prepared data is dropped or
                // kept on a lineup failure. Draft and active game are cleared only when this
                // source is still the selected event. In every failure case the loading flags are
                // reset and a notice explains the result.
                if (preparedFailure != null) {
                    val invalidateData = coordinator.invalidates(preparedFailure)
                    setState(
                        current.copy(
                            preparedLineups = if (invalidateData) emptyList() else current.preparedLineups,
                            preparedSnapshotIsComplete = if (invalidateData) false else current.preparedSnapshotIsComplete,
                            previewPreparedId = if (invalidateData) null else current.previewPreparedId,
                            draft = if (invalidateData && current.selectedEventId == source.id) null else current.draft,
                            activeGame = if (invalidateData && current.selectedEventId == source.id) null else current.activeGame,
                            loadingRoster = false,
                            requestSelectionAfterPrepared = false,
                            loadingPrepared = false,
                            setupNotice = if (invalidateData) {
                                "Нет доступа к подготовленным играм этого источника."
                            } else {
                                "Не удалось загрузить рассадки. Данные сохранённой игры оставлены без изменений."
                            },
                        )
                    )
                    return@notify
                }
                // The roster is empty for prepared sources and when the event fetch failed.
                val refreshedSource = sourceResult?.getOrNull()
                val roster = refreshedSource
                    ?.let { AndroidJudgeEventRosterEntry.from(it) }
                    .orEmpty()
                val lineups = lineupResult.getOrDefault(emptyList())
                // A saved draft is kept only if it still belongs to this source (and, for prepared
                // sources, to a prepared lineup this judge owns).
                val draft = draftCandidate?.takeIf {
                    // For a normal source, the draft must still be in Setup and be bound to the
                    // same club, source and tournament.
                    if (!source.prepared) return@takeIf it.currentPhase == SportsMafiaPhase.Setup && matchesSource(it, source)
                    // For a prepared source, the draft needs a lineup id that matches a loaded
                    // row. The row's `gameId` and the draft's `preparedGameId` must both equal the
                    // draft id, and the row must be owned and have valid seats. Example: draft g1
                    // with lineup l1 survives only if row l1 has `gameId` g1.
                    val lineupId = lineupId(it) ?: return@takeIf false
                    val selected = lineups.firstOrNull { row -> row.id == lineupId }
                    val preparedGameId = it.tournamentContext?.preparedGameId ?: it.eventContext?.preparedGameId
                    it.currentPhase == SportsMafiaPhase.Setup &&
                        matchesSource(it, source) &&
                        preparedGameId == it.id &&
                        selected != null &&
                        selected.gameId == it.id &&
                        selected.id == lineupId &&
                        JudgePreparedRosterPolicy.ownsSetup(selected.state, selected.phase) &&
                        AndroidJudgePreparedGame.validSeats(selected)
                }
                // For a normal source, a stored draft that belongs elsewhere is left as it is.
                // Only the roster and the flags update, nothing is committed, and lineups and
                // active game keep their old values.
                if (draftCandidate != null && draft == null && !source.prepared) {
                    setState(
                        current.copy(
                            loadingRoster = false,
                            setupNotice = "Сохранённая игра и её состав оставлены без изменений.",
                            eventRoster = roster,
                            requestSelectionAfterPrepared = false,
                            rosterError = null,
                        )
                    )
                    return@notify
                }
                val snapshotComplete = source.prepared && coordinator.hasCompleteLineups(source)
                if (commit) commitSource(source)
                // A fresh empty draft is created only for a normal source when no draft is stored
                // at all. A prepared source never gets one automatically. A stored draft that does
                // not match is hidden from the screen but not deleted.
                val visibleDraft = draft ?: if (source.prepared || draftCandidate != null) null else
                    AndroidJudgeRosterDraft.create(
                        title = source.title,
                        clubId = source.clubId,
                        eventId = source.id,
                        registrations = emptyList(),
                    )
                // Saves only when the shown draft differs from the loaded one, so reopening does
                // not rewrite an unchanged draft.
                if (visibleDraft != null && visibleDraft != draftCandidate) gameStore.saveDraftSnapshot(visibleDraft)
                // A successful open clears manual roster edits, the publishing status and the
                // preview. `rosterError` is set only when the event fetch actually ran and failed.
                setState(
                    current.copy(
                        selectedEventId = if (commit) source.id else current.selectedEventId,
                        hasExplicitEventSelection = if (commit) true else current.hasExplicitEventSelection,
                        eventRoster = roster,
                        loadingRoster = false,
                        requestSelectionAfterPrepared = false,
                        rosterError = if (refreshedSource == null && sourceResult?.isFailure == true)
                            "Не удалось загрузить актуальные регистрации. Повторите загрузку." else null,
                        selectedRosterEntryId = null,
                        manualRosterEntries = emptyList(),
                        publishing = false,
                        published = false,
                        publishError = null,
                        draft = visibleDraft,
                        activeGame = savedGame,
                        setupNotice = if (source.prepared && draftCandidate != null && draft == null)
                            "Сохранённая игра не изменена. Выбери подготовленную игру, чтобы переключиться." else null,
                        preparedLineups = lineups,
                        preparedSnapshotIsComplete = snapshotComplete,
                        previewPreparedId = null,
                        loadingPrepared = false,
                    )
                )
            }
        }
    }

    /**
     * Ids that are not among the loaded rows for the selected event and tournament are ignored.
     */
    fun preview(id: String) {
        val current = getState()
        val source = current.selectedEvent ?: return
        if (current.preparedLineups.none { it.id == id && it.eventId == source.id && it.tournament == source.tournament }) return
        setState(getState().copy(previewPreparedId = id))
    }

    fun select(id: String) {
        val current = getState()
        val source = current.selectedEvent ?: return
        val row = current.preparedLineups
            .firstOrNull { it.id == id && it.eventId == source.id && it.tournament == source.tournament } ?: return
        // Only rows in state "ready" or "yours" can be chosen, and nothing can be chosen while
        // lineups are still loading.
        if (current.loadingPrepared || row.state !in setOf("ready", "yours")) return
        val draft = gameStore.loadDraftSnapshot()
        // A manual (non-prepared) setup draft needs explicit confirmation before it is replaced.
        if (draft != null && draft.currentPhase == SportsMafiaPhase.Setup && lineupId(draft) == null && !current.confirmPrepared) {
            setState(
                current.copy(
                    setupNotice = "Ручной состав сохранён. Подтверди замену, чтобы загрузить подготовленную игру.",
                    previewPreparedId = id,
                    confirmPrepared = true,
                )
            )
            return
        }
        // A draft that already comes from a prepared lineup is not replaced while the
        // coordinator's lineup snapshot is incomplete.
        if (current.draft?.let { lineupId(it) } != null && !current.preparedSnapshotIsComplete) {
            setState(
                current.copy(
                    setupNotice = "Сохранение игры не подтверждено. Переключение остановлено, текущий состав остался открытым.",
                )
            )
            return
        }
        claim(source, row)
    }

    /**
     * Goes through `select`, so every check there applies. This is how the confirmation notice is
     * acted on.
     */
    fun selectPreview() {
        getState().previewPreparedId?.let(::select)
    }

    /**
     * Copies each player's `playerId` and name from the lineup seat with the same seat number.
     * Example: the player on seat 3 takes the seat-3 player id and nickname. If any player's seat
     * is missing, it returns false before anything is saved.
     */
    fun restoreSeats(): Boolean {
        val current = getState()
        if (!current.canRestorePreparedSeats) return false
        val source = current.selectedEvent ?: return false
        val draft = current.draft ?: return false
        val lineupId = lineupId(draft) ?: return false
        val lineup = current.preparedLineups.firstOrNull { it.id == lineupId } ?: return false
        if (!AndroidJudgePreparedGame.validSeats(lineup)) return false
        val lineupBySeat = lineup.seats.associateBy { it.seatNumber }
        val restored = draft.copy(
            players = draft.players.map { player ->
                val seat = lineupBySeat[player.seatNumber] ?: return false
                player.copy(sourceUserId = seat.playerId, name = seat.nickname)
            }
        )
        // The coordinator save must succeed before the local store and the screen state change, so
        // a failure leaves both untouched.
        if (!coordinator.saveDraft(source.clubId, lineupId, restored)) return false
        gameStore.saveDraftSnapshot(restored)
        setState(
            current.copy(
                draft = restored,
                setupNotice = null,
            )
        )
        return true
    }

    /**
     * Takes the lineup for this judge, then either resumes its stored game or opens a setup draft
     * for it.
     */
    private fun claim(source: AndroidJudgeEvent, lineup: AndroidJudgePreparedLineup) {
        request += 1
        val expected = request
        setState(getState().copy(setupNotice = null, confirmPrepared = false, loadingPrepared = true))
        deliver {
            // The coordinator's stored draft for this club and lineup is what decides whether the
            // network claim can be skipped.
            val saved = coordinator.draft(source.clubId, lineup.id)
            // An already saved matching draft means the lineup is ours; skip the network claim.
            val claimed = if (
                saved != null &&
                saved.currentPhase == SportsMafiaPhase.Setup &&
                preparedRowMatches(saved, source, lineup)
            ) {
                Result.success(lineup)
            } else {
                coordinator.claim(source, lineup.id)
            }
            notify {
                // Dropped if a newer request started or the selected event changed while the claim
                // ran.
                if (!isCurrent(expected) || getState().selectedEventId != source.id) return@notify
                // Anything other than the same lineup, for this event and tournament, in state
                // "yours" and with valid seats counts as a failed claim.
                claimed.getOrNull()?.takeIf {
                    it.id == lineup.id &&
                        it.eventId == source.id &&
                        it.tournament == source.tournament &&
                        it.state == "yours" &&
                        AndroidJudgePreparedGame.validSeats(it)
                }?.let { row ->
                    val persistedGame = gameStore.loadGameSnapshots().firstOrNull { it.id == row.gameId }
                    // If a game snapshot with the row's `gameId` already exists, that game is
                    // resumed instead of building a draft. A finished game is not shown as active,
                    // and a notice asks for the next one.
                    if (persistedGame != null) {
                        // Here the claimed row is removed and appended, so it moves to the end of
                        // the list. The draft path below replaces it in place instead.
                        val rows = if (coordinator.rememberClaim(source.clubId, row)) {
                            getState().preparedLineups.filter { it.id != row.id } + row
                        } else getState().preparedLineups
                        setState(
                            getState().copy(
                                draft = null,
                                activeGame = persistedGame.takeIf { it.currentPhase != SportsMafiaPhase.Result },
                                preparedLineups = rows,
                                setupNotice = if (persistedGame.currentPhase == SportsMafiaPhase.Result)
                                    "Игра завершена. Выберите следующую." else
                                    "Продолжите текущую игру; её состав и роли сохранены.",
                                loadingPrepared = false,
                            )
                        )
                        return@notify
                    }
                    // Reuses the coordinator's draft while it still matches the row. Otherwise a
                    // new draft is built from the lineup, and that can yield null.
                    val persistedDraft = coordinator.draft(source.clubId, row.id)
                    val draft = persistedDraft?.takeIf {
                        it.id == row.gameId &&
                            it.currentPhase == SportsMafiaPhase.Setup &&
                            matchesSource(it, source) &&
                            lineupId(it) == row.id &&
                            preparedRowMatches(it, source, row)
                    } ?: AndroidJudgePreparedGame.draft(event = source, lineup = row)
                    // The coordinator save comes first. If it fails, neither the local draft nor
                    // the screen state change; only the notice below is shown.
                    if (draft != null &&
                        coordinator.saveDraft(source.clubId, row.id, draft)
                    ) {
                        gameStore.saveDraftSnapshot(draft)
                        val rows = if (coordinator.rememberClaim(source.clubId, row)) {
                            getState().preparedLineups.map { if (it.id == row.id) row else it }
                        } else getState().preparedLineups
                        setState(
                            getState().copy(
                                draft = draft,
                                activeGame = null,
                                setupNotice = null,
                                preparedSnapshotIsComplete = coordinator.hasCompleteLineups(source),
                                previewPreparedId = row.id,
                                preparedLineups = rows,
                                loadingPrepared = false,
                            )
                        )
                        return@notify
                    }
                    setState(
                        getState().copy(
                            setupNotice = "Игра закреплена, но подготовленный состав не удалось сохранить. Данные текущей игры оставлены без изменений.",
                            loadingPrepared = false,
                        )
                    )
                    return@notify
                }
                setState(
                    getState().copy(
                        setupNotice = "Не удалось взять игру. Текущий состав оставлен без изменений. Повторите проверку.",
                        loadingPrepared = false,
                    )
                )
            }
        }
    }

    /**
     * A game with no readable binding never matches. Otherwise club, source and tournament ids
     * must all be equal.
     */
    private fun matchesSource(game: SportsMafiaGameSnapshot, source: AndroidJudgeEvent): Boolean {
        val binding = AndroidJudgeGameBinding.from(game) ?: return false
        val sourceBinding = AndroidJudgeGameBinding.forSource(source)
        return binding.clubId == sourceBinding.clubId &&
            binding.sourceId == sourceBinding.sourceId &&
            binding.tournamentId == sourceBinding.tournamentId
    }

    private fun preparedRowMatches(
        draft: SportsMafiaGameSnapshot,
        source: AndroidJudgeEvent,
        row: AndroidJudgePreparedLineup,
    ): Boolean {
        // Reads the tournament context first and falls back to the event context, the same order
        // `lineupId` uses.
        val preparedGameId = draft.tournamentContext?.preparedGameId ?: draft.eventContext?.preparedGameId
        return row.eventId == source.id && row.tournament == source.tournament &&
            row.id == lineupId(draft) && row.gameId == draft.id &&
            preparedGameId == draft.id &&
            JudgePreparedRosterPolicy.ownsSetup(row.state, row.phase) &&
            AndroidJudgePreparedGame.validSeats(row)
    }

    /**
     * Null marks a manual draft, not one made from a prepared lineup. `open`, `select` and
     * `restoreSeats` branch on this.
     */
    private fun lineupId(game: SportsMafiaGameSnapshot): String? =
        game.tournamentContext?.lineupId ?: game.eventContext?.lineupId

    /**
     * A result is applied only while the flow is open and no later `open`, `claim` or `cancel` has
     * bumped `request`.
     */
    private fun isCurrent(expected: Int): Boolean = !isClosed() && request == expected
}
