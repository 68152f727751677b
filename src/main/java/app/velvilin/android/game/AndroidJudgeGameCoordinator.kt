/*
 * Runs the judge's game screen. It holds the current SportsMafiaJudgeSession, the game timer and a
 * Compose state holder that the UI observes, and every judge action passes through the
 * technical-night, demo-expiry and discipline-confirmation checks before the session reduces it.
 * After a reduction succeeds, timer effects are applied, navigation effects are dispatched as
 * follow-up actions, the pre-action state goes into phase history, and the new snapshot goes to
 * the UI and is scheduled for remote sync or the week-demo store. Any operation that swaps the
 * game creates a new session, then saves and schedules the snapshot. A main-looper heartbeat
 * re-schedules the live game every five seconds until close() removes it.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameEffectKind
import app.velvilin.shared.SportsMafiaGameReduction
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeControlContext
import app.velvilin.shared.SportsMafiaJudgeControlPolicy
import app.velvilin.shared.SportsMafiaJudgeSession
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaWinningTeam
import java.util.UUID

/**
 * The init block builds everything from the launching Intent and the optional saved Bundle.
 * Callers must call close() when the screen goes away, because that is what stops the
 * self-reposting heartbeat and flushes remote sync.
 */
internal class AndroidJudgeGameCoordinator(
    context: Context,
    intent: Intent,
    savedInstanceState: Bundle?,
) {
    /**
     * Stays null until init assigns the first state. Every copy() call made while it is null
     * leaves it null, so updates before init are dropped.
     */
    val screenState = mutableStateOf<AndroidJudgeModeUiState?>(null)
    /**
     * The timer reads the current game through session each time it needs it. Its callback copies
     * each tick into the UI state as remaining seconds, paused flag and full timer state.
     */
    private val gameTimer = AndroidJudgeTimerController(
        AndroidJudgeSpeechWarning(context),
        { session.game },
    ) { timer ->
        screenState.value = screenState.value?.copy(
            timerSeconds = timer.remainingSeconds,
            paused = timer.paused,
            timerState = timer,
        )
    }
    /**
     * Only ever true outside week mode. When set, it turns off remote sync, runtime broadcast
     * capture, protocol export and public rating.
     */
    private var isTraining = false
    /**
     * Never reset to false. Once demo access is lost, every later action, stop and result edit is
     * refused.
     */
    private var demoAccessLost = false
    private val phaseHistory = AndroidJudgePhaseHistory()
    private val gameExit = AndroidJudgeGameExit()
    /**
     * Lazy, so it is built on first use, after the later-declared store, remoteSync and session
     * exist. It dispatches through dispatchAccepted, so speech navigation passes the same guards
     * as judge taps.
     */
    private val speechNavigation by lazy {
        AndroidJudgeSpeechNavigation(
            { session.game },
            { screenState.value },
            { screenState.value = it },
            { dispatchAccepted(it) },
        )
    }
    /**
     * The fourth callback pauses a running timer and returns whether it was already paused. The
     * fifth resumes only if the timer was running before and is paused now, so ending a technical
     * night leaves the judge's own pause unchanged.
     */
    private val broadcastControls by lazy {
        AndroidJudgeBroadcastControls(
            { screenState.value },
            { screenState.value = it },
            { remoteSync },
            { gameTimer.state.paused.also { paused ->
                if (!paused) gameTimer.togglePause()
            } },
            { paused -> if (!paused && gameTimer.state.paused) gameTimer.togglePause() },
        )
    }
    /**
     * Restores a captured removal through restoreRemovalGame, which replaces the session and the
     * timer.
     */
    private val removalRecovery by lazy {
        AndroidJudgeRemovalRecoveryController(store, phaseHistory) { restoreRemovalGame(it) }
    }
    /**
     * Result edits are refused while the demo is expired. When an edit replaces the game, the
     * callback rebuilds the session so later dispatches start from the edited snapshot.
     */
    private val resultEdits by lazy {
        AndroidJudgeResultEdits(
            store,
            { session.game },
            { demoAccessLost || weekMode?.expired() == true },
            { updateStatus("Срок демо закончился. Изменения недоступны.", false) },
            { scheduleGame(it) },
            {
                // The session is rebuilt first so updateGame() copies the edited game into the UI
                // state.
                session = createJudgeSession(store, it, syncOrNull())
                updateGame()
            },
        )
    }
    /**
     * Stores the discipline awaiting confirmation in the UI state. It is resolved later by
     * confirmDisciplineConfirmation or cancelDisciplineConfirmation.
     */
    private val disciplineConfirmation = AndroidJudgeDisciplineConfirmation { discipline ->
        screenState.value = screenState.value?.copy(
            pendingDisciplineConfirmation = discipline,
        )
    }
    private val resultPlayerSearch = AndroidJudgePlayerSearchController()
    private val resultRatings = AndroidJudgeResultRatingController()
    /**
     * Posts to the main looper, so the heartbeat runs on the same thread as the UI state writes.
     */
    private val runtimeHeartbeatHandler = Handler(Looper.getMainLooper())
    private val runtimeHeartbeat = object : Runnable {
        override fun run() {
            val state = screenState.value
            // Skips scheduling before the UI state exists, in week mode, for training games and
            // once the broadcast is finished. The week store is scheduled after each applied
            // action instead.
            if (state != null && weekMode == null &&
                state.broadcast.status != "finished" &&
                !isTraining
            ) scheduleGame(session.game)
            // Re-posts itself whatever the outcome, so it keeps running until close() removes the
            // callback.
            runtimeHeartbeatHandler.postDelayed(this, 5_000L)
        }
    }

    /**
     * Null for regular games. When demo access is lost, the timer is cancelled and the loss reason
     * becomes the status line.
     */
    private val weekMode = AndroidWeekDemoJudgeMode.fromIntent(
        context,
        intent,
        onAccessLost = { reason ->
            demoAccessLost = true
            gameTimer.cancel()
            updateStatus(reason, false)
        },
        onIntentStored = { updateStatus("Игра сохранена в общем демо-клубе") },
    )
    /**
     * A week-demo game keeps all snapshots in its own store; otherwise a non-demo local store is
     * used.
     */
    private val store = weekMode?.store ?: AndroidSportsMafiaGameStore(context)
    /**
     * Any change in remote sync state republishes the broadcast controls.
     */
    private val remoteSync = AndroidJudgeRemoteSync.create(context).apply {
        setOnState { publishBroadcast() }
    }
    /**
     * Holds a per-user, per-game runtime epoch and revision, so broadcast numbering continues
     * across process restarts.
     */
    private val runtimeEpochs = context.applicationContext
        .getSharedPreferences("judge-broadcast-sync", Context.MODE_PRIVATE)
    /**
     * One runtime store per "userId:gameId" key. Access is guarded by synchronizing on this map.
     */
    private val runtimeStores = mutableMapOf<String, AndroidJudgeBroadcastRuntimeStore>()
    /**
     * Can be null when no session is stored, and the key then starts with "null".
     */
    private val runtimeUserId = AndroidSessionStore(context.applicationContext).load()?.userId
    /**
     * When no sync is available (week mode or training), the completion fails at once and a no-op
     * AutoCloseable is returned, so the controller still has a handle to close.
     */
    private val protocolExportController = AndroidJudgeProtocolExportController(
        context = context,
        sessions = AndroidSessionStore(context.applicationContext),
        currentGame = { session.game },
        syncSnapshot = { snapshot, completion ->
            syncOrNull()?.saveAndFlush(snapshot, completion)
                ?: run {
                    completion(Result.failure(IllegalStateException("Protocol download is unavailable for this game")))
                    AutoCloseable { }
                }
        },
    )
    /**
     * Assigned in init and replaced every time the game is swapped. The lambdas above read it on
     * each call, so they always see the current session.
     */
    private lateinit var session: SportsMafiaJudgeSession

    init {
        // Runtime broadcast is produced only for regular, non-training games, and only for a
        // snapshot equal to the session's current game. A stale snapshot with the same id is
        // rejected.
        remoteSync.setRuntimeEligibility { game ->
            weekMode == null && !isTraining && game.id == session.game.id && game == session.game
        }
        remoteSync.setRuntimeSource { game ->
            synchronized(runtimeStores) {
                // For user u1 and game g7 the key is "u1:g7", stored as "runtime-epoch:u1:g7" and
                // "runtime-revision:u1:g7".
                val key = "$runtimeUserId:${game.id}"
                val runtime = runtimeStores.getOrPut(key) {
                    val epochKey = "runtime-epoch:$key"
                    // The epoch is created once and written with commit(), so it is on disk before
                    // use. The revision starts at 0 and is saved each time the runtime store
                    // reports a new value.
                    val epoch = runtimeEpochs.getString(epochKey, null) ?: UUID.randomUUID().toString()
                        .also { runtimeEpochs.edit().putString(epochKey, it).commit() }
                    val revisionKey = "runtime-revision:$key"
                    AndroidJudgeBroadcastRuntimeStore(
                        epoch,
                        runtimeEpochs.getInt(revisionKey, 0),
                    ) { runtimeEpochs.edit().putInt(revisionKey, it).commit() }
                }
                // Pairs the game snapshot with the timer state at the moment of capture.
                runtime.capture(game, gameTimer.state)
            }
        }
        // Outside week mode, the training extra on the intent makes the game a training game.
        isTraining = weekMode == null && intent.getBooleanExtra("training", false)
        val saved = AndroidJudgeSavedState.read(savedInstanceState)
        val initialGame = AndroidJudgeLaunch.initialGame(
            intent,
            store,
            saved?.gameId,
        )
        // Saved state applies only to the same game. If state was saved for g1 but the launch
        // opens g2, all saved fields are ignored and defaults are used.
        val saved2 = saved?.takeIf { it.gameId == initialGame.id }
        // A stored technical night overrides saved state. Its first value is the timer and its
        // second is whether the timer was paused before the night.
        val technicalNight = store.loadTechnicalNight(initialGame.id)
        val savedTimerSeconds = saved2?.timerSeconds ?: defaultTimerFor(initialGame)
        // A game with the training title and no eventId is also treated as training.
        if (weekMode == null && intent.getStringExtra("eventId") == null &&
            initialGame.title == "Тренировочная игра"
        ) isTraining = true
        // A game reopened at Result preloads the public rating, but only for real games.
        if (initialGame.currentPhase == SportsMafiaPhase.Result && showPublicRating(initialGame)) {
            resultRatings.load()
        }
        session = createJudgeSession(store, initialGame, syncOrNull())
        // Saving with preserveRemovalRecovery keeps an earlier removal undo available after a
        // relaunch.
        store.saveGameSnapshot(initialGame, preserveRemovalRecovery = true)
        scheduleGame(initialGame)
        // The debug launch seeds phase history with a training day-discussion game, so the
        // "previous phase" control can be used on any later phase.
        if (intent.action == "app.velvilin.android.DEBUG_JUDGE" &&
            initialGame.currentPhase != SportsMafiaPhase.DayDiscussion &&
            initialGame.currentPhase != SportsMafiaPhase.RoleAssignment &&
            initialGame.currentPhase != SportsMafiaPhase.Setup
        ) phaseHistory.record(
            AndroidJudgeGameFactory.trainingGame(SportsMafiaPhase.DayDiscussion),
            AndroidJudgeTimerState.start(60, true),
            initialGame,
        )
        // Broadcast status comes from the first available of: "paused" when a technical night
        // exists, the saved status, or "live". timerWasPaused follows the same order and is false
        // when neither source has it.
        screenState.value = AndroidJudgeModeUiState(
            game = initialGame, timerSeconds = savedTimerSeconds,
            selectedPlayerId = saved2?.selectedPlayerId,
            previousSpeakerId = saved2?.previousSpeakerId,
            demoClubName = weekMode?.session?.clubName,
            demoExpiresAt = weekMode?.session?.expiresAt,
            paused = saved2?.paused == true,
            previousPhaseTitle = phaseHistory.previousTitle(),
            broadcast = AndroidJudgeBroadcastState(
                status = technicalNight?.let { "paused" } ?: saved2?.broadcastStatus ?: "live",
                canSync = remoteSync.canSync,
                timerWasPaused = technicalNight?.second ?: saved2?.timerWasPaused == true,
            ),
            removalRecoveryAvailable = removalRecovery.available(initialGame),
        )
        // With no saved state, only DayDiscussion starts paused.
        val handlePaused = saved2?.paused ?: (initialGame.currentPhase == SportsMafiaPhase.DayDiscussion)
        // The timer comes from the first available of: the technical-night timer, the saved timer,
        // or a new timer for the phase. The warnTick extra on a fresh launch starts that new timer
        // at 12 seconds instead of the saved or default length.
        gameTimer.restore(
            technicalNight?.first
                ?: saved2?.timerState
                ?: AndroidJudgeTimerState.start(
                    if (
                        intent.getBooleanExtra("warnTick", false) && saved2 == null
                    ) 12 else savedTimerSeconds,
                    AndroidJudgeSpeechWarning.policyAllows(initialGame),
                ).withPause(handlePaused),
        )
        weekMode?.validate()
        // First heartbeat tick after five seconds; each later tick re-posts itself.
        runtimeHeartbeatHandler.postDelayed(runtimeHeartbeat, 5_000L)
    }

    val playerSearch: AndroidJudgePlayerSearchState
        get() = resultPlayerSearch.state.value

    val rating: AndroidJudgeResultRatingState
        get() = resultRatings.state.value

    /**
     * Examples: Voting with split-speech nominees gets speechDuration, and Voting without them
     * gets 0. Result always gets 0, and every phase not listed gets phaseDuration.
     */
    private fun defaultTimerFor(game: SportsMafiaGameSnapshot): Int = when (game.currentPhase) {
        SportsMafiaPhase.DayDiscussion,
        SportsMafiaPhase.ProtocolPhase -> game.speechDuration.toInt()
        SportsMafiaPhase.Voting ->
            if (game.splitSpeechNomineeIds?.isNotEmpty() == true)
                game.speechDuration.toInt() else 0
        SportsMafiaPhase.Result -> 0
        else -> game.phaseDuration.toInt()
    }

    fun selectPlayer(id: String) {
        screenState.value = screenState.value?.copy(selectedPlayerId = id)
    }
    fun openStop() { screenState.value = screenState.value?.copy(stopOpen = true) }
    fun cancelStop() { screenState.value = screenState.value?.copy(stopOpen = false) }
    /**
     * Refused during a technical night. The paused flag in the UI takes the value that togglePause
     * returns.
     */
    fun pause() {
        if (screenState.value?.broadcast?.status != "paused")
            screenState.value = screenState.value?.copy(paused = gameTimer.togglePause())
    }
    /**
     * Restarts from the current phase's default, read when the restart happens, and marks the
     * timer as running.
     */
    fun resetTimer() {
        if (screenState.value?.broadcast?.status != "paused") {
            gameTimer.restart(::defaultTimerSeconds)
            screenState.value = screenState.value?.copy(paused = false)
        }
    }
    fun dismissFouls() { screenState.value = screenState.value?.copy(foulAnnouncementDismissed = true) }
    fun closeHistory() { screenState.value = screenState.value?.copy(historyOpen = false) }

    fun searchPlayer(query: String) = resultPlayerSearch.query(query)
    fun refreshRating() = resultRatings.load()

    fun saveState(outState: Bundle) {
        screenState.value?.let { AndroidJudgeSavedState.write(outState, it) }
    }

    /**
     * The heartbeat is removed first, so no schedule runs after remote sync is flushed.
     */
    fun close() {
        runtimeHeartbeatHandler.removeCallbacks(runtimeHeartbeat)
        gameTimer.cancel()
        resultPlayerSearch.clear()
        resultRatings.clear()
        protocolExportController.close()
        remoteSync.flushOnExit()
        weekMode?.close()
    }

    /**
     * leave() calls discard to remove an unfinished game, trying the week store first and then
     * remote sync. With neither available, discard counts as success. A false result from either
     * source, or any other failed leave, keeps the screen open and shows a retry message.
     */
    fun exit(onExit: () -> Unit) {
        val game = session.game
        val left = gameExit.leave(
            game,
            discardUnfinished = {
                store.discardFullUnfinishedGame(game) {
                    weekMode?.discardGame(game.id)
                        ?: syncOrNull()?.discardGame(game.id)
                        ?: true
                }
            },
            onLeave = onExit,
        )
        if (left) return
        updateStatus(
            "Не удалось сохранить удаление игры. Проверьте подключение и повторите выход.",
            false,
        )
    }

    fun onResume() {
        remoteSync.resume()
        weekMode?.validate()
    }

    /**
     * The boolean result is dropped; callers see the outcome only through the status line.
     */
    fun dispatch(action: SportsMafiaGameAction) {
        dispatchAccepted(action)
    }

    val protocolExportState: AndroidJudgeProtocolExportState
        get() = protocolExportController.state.value

    val canExportProtocol: Boolean
        get() = weekMode == null && !isTraining

    /**
     * Export needs a regular, non-training game, because protocol sync is unavailable otherwise.
     */
    fun exportProtocol() {
        if (!canExportProtocol) {
            updateStatus("Скачать протокол можно только для сохранённой игры.", false)
            return
        }
        protocolExportController.export(session.game)
    }

    fun consumeProtocolShare() {
        protocolExportController.consumeShare()
    }

    fun protocolShareUnavailable() {
        protocolExportController.shareUnavailable()
    }

    /**
     * Checks run in this order: a technical night blocks everything, then demo expiry, then a
     * pending discipline confirmation. If request() returns non-null, the action is held for
     * confirmation and nothing is applied yet.
     */
    private fun dispatchAccepted(action: SportsMafiaGameAction): Boolean {
        if (screenState.value?.broadcast?.status == "paused") {
            updateStatus("Техническая ночь: сначала возобновите игру.", false)
            return false
        }
        if (
            demoAccessLost ||
            weekMode?.expired() == true
        ) {
            demoAccessLost = true
            updateStatus("Срок демо закончился. Новые действия недоступны.", false)
            return false
        }
        if (disciplineConfirmation.pending != null) return false
        if (disciplineConfirmation.request(session.game, action) != null) return false
        return applyAction(action)
    }

    fun cancelDisciplineConfirmation() { disciplineConfirmation.cancel() }

    /**
     * A confirmed discipline action is applied with removal capture, so it can later be undone
     * with recoverLastRemoval.
     */
    fun confirmDisciplineConfirmation() {
        disciplineConfirmation.confirmPending(session.game)?.let { applyAction(it.action, true) }
    }

    /**
     * Returns true only when the session accepted the action. The demo check is repeated here
     * because the confirmation path reaches this method without going through dispatchAccepted.
     */
    private fun applyAction(
        action: SportsMafiaGameAction,
        captureRemovalRecovery: Boolean = false,
    ): Boolean {
        if (
            demoAccessLost ||
            weekMode?.expired() == true
        ) {
            demoAccessLost = true
            updateStatus("Срок демо закончился. Новые действия недоступны.", false)
            return false
        }
        // Captured before dispatch so that phase history and removal recovery both hold the state
        // from before the whole cascade.
        val historyGame = session.game
        val historyTimer = gameTimer.state
        // If capture fails, the action is not dispatched, so no removal is ever applied without
        // its undo.
        if (captureRemovalRecovery && !removalRecovery.capture(historyGame, historyTimer)) {
            updateStatus(
                "Не удалось сохранить отмену. Снятие не применено.",
                false,
            )
            return false
        }
        var reduction = session.dispatch(action)
        if (reduction == null) {
            // The capture taken above is invalidated because the game did not change.
            if (captureRemovalRecovery) store.invalidateRemovalRecovery()
            updateStatus("Действие сейчас недоступно", false)
            return false
        }
        updateStatus("Принято KMP: ${action.kind.name}")
        // Each reduction's timer effects are applied, then its first navigation effect becomes the
        // next action. For example, an action whose reduction carries MoveToNight triggers a
        // MoveToNight dispatch, and that reduction is processed the same way. At most four
        // follow-up actions are dispatched, and the loop ends early if a dispatch returns null.
        var cascadeCount = 0
        while (reduction != null && cascadeCount < 4) {
            gameTimer.applyEffects(reduction, ::defaultTimerSeconds)
            val cascade = reduction.navigationAction() ?: break
            reduction = session.dispatch(cascade)
            cascadeCount += 1
        }
        // One history entry covers the action and its whole cascade, so returnToPreviousPhase goes
        // back to the state before the judge's action.
        phaseHistory.record(historyGame, historyTimer, session.game)
        if (captureRemovalRecovery) {
            // The removal stays applied even when its undo cannot be finished; only the status
            // line warns about it.
            if (!removalRecovery.complete(session.game)) {
                updateStatus(
                    "Снятие применено; отмена недоступна для этого сохранения.",
                    false,
                )
            }
        }
        updateGame()
        weekMode?.schedule(session.game)
        return true
    }
    /**
     * Only the first navigation effect in the list is used; any later ones are ignored.
     */
    private fun SportsMafiaGameReduction.navigationAction(): SportsMafiaGameAction? =
        effects.firstOrNull {
            it.kind == SportsMafiaGameEffectKind.MoveToNight ||
                it.kind == SportsMafiaGameEffectKind.MoveToDay ||
                it.kind == SportsMafiaGameEffectKind.StartFinalSpeech
        }?.let { effect ->
            when (effect.kind) {
                SportsMafiaGameEffectKind.MoveToNight -> SportsMafiaGameAction(
                    SportsMafiaGameActionKind.MoveToNight,
                )
                SportsMafiaGameEffectKind.MoveToDay -> SportsMafiaGameAction(
                    SportsMafiaGameActionKind.MoveToDay,
                )
                // The nominee list holds the effect's player, or is empty if the effect has no
                // player. The final speech returns to DayDiscussion.
                SportsMafiaGameEffectKind.StartFinalSpeech -> SportsMafiaGameAction(
                    SportsMafiaGameActionKind.StartFinalSpeech,
                    playerIds = listOfNotNull(effect.playerId),
                    phase = SportsMafiaPhase.DayDiscussion,
                    flag = true,
                )
                else -> null
            }
        }

    private fun defaultTimerSeconds(): Int = defaultTimerFor(session.game)

    /**
     * Real games only: week mode uses its own store, and training games stay local.
     */
    private fun syncOrNull(): AndroidJudgeRemoteSync? =
        if (weekMode == null && !isTraining) remoteSync else null

    fun showPublicRating(game: SportsMafiaGameSnapshot): Boolean =
        weekMode == null && !isTraining && game.title != "Тренировочная игра"

    /**
     * Training games outside week mode are never scheduled anywhere.
     */
    private fun scheduleGame(game: SportsMafiaGameSnapshot) {
        if (weekMode == null) syncOrNull()?.schedule(game) else weekMode?.schedule(game)
    }

    /**
     * Outside week mode a new game is always a training game. In week mode it is treated as a
     * regular week game. Phase history and ratings are reset so nothing from the previous game
     * carries over.
     */
    fun startNewGame() {
        if (demoAccessLost || (weekMode?.expired() == true)) return
        gameTimer.cancel(); phaseHistory.clear()
        isTraining = weekMode == null
        resultRatings.clear()
        val game = AndroidJudgeGameFactory.trainingGame()
        session = createJudgeSession(store, game, syncOrNull())
        store.saveGameSnapshot(game)
        scheduleGame(game)
        val timer = game.speechDuration.toInt()
        screenState.value = AndroidJudgeModeUiState(
            game = game, timerSeconds = timer, statusText = "Создана новая тренировочная игра",
            demoClubName = weekMode?.session?.clubName,
            demoExpiresAt = weekMode?.session?.expiresAt,
        )
        // Started after the UI state exists, so the timer callback's copy() reaches the new state.
        gameTimer.start(defaultTimerSeconds())
    }

    /**
     * AndroidJudgeControlSelection decides whether the selected player survives a speech
     * transition, based on the old and new game.
     */
    private fun updateGame() {
        screenState.value = screenState.value?.let { state ->
            state.copy(
                game = session.game,
                previousPhaseTitle = phaseHistory.previousTitle(),
                selectedPlayerId = AndroidJudgeControlSelection.afterSpeechTransition(
                    state.game,
                    session.game,
                    state.selectedPlayerId,
                ),
                removalRecoveryAvailable = removalRecovery.available(session.game),
            )
        }
    }

    fun updateResultPoints(playerId: String, positive: Boolean, value: Double) =
        resultEdits.points(playerId, positive, value)
    fun updateResultPlayer(playerId: String, name: String, sourceUserId: String?) =
        resultEdits.player(playerId, name, sourceUserId)

    /**
     * Lists only finished games, newest first by createdAtEpochSeconds.
     */
    fun openResultHistory() {
        screenState.value = screenState.value?.copy(
            historyOpen = true,
            savedResults = store.loadGameSnapshots()
                .filter { it.currentPhase == SportsMafiaPhase.Result }
                .sortedByDescending { it.createdAtEpochSeconds },
        )
    }

    /**
     * Unknown ids and unfinished games are ignored. History is cleared so "previous phase" cannot
     * step back into a different game.
     */
    fun openSavedResult(id: String) {
        val game = store.loadGameSnapshots().firstOrNull {
            it.id == id && it.currentPhase == SportsMafiaPhase.Result
        } ?: return
        gameTimer.cancel(); phaseHistory.clear()
        // Training status is recomputed from the title, which also decides whether the rating is
        // loaded or cleared.
        isTraining = weekMode == null && game.title == "Тренировочная игра"
        if (showPublicRating(game)) resultRatings.load() else resultRatings.clear()
        session = createJudgeSession(store, game, syncOrNull()); screenState.value = screenState.value?.copy(
            game = game,
            timerSeconds = 0,
            selectedPlayerId = null,
            previousSpeakerId = null,
            paused = false,
            historyOpen = false,
            timerState = AndroidJudgeTimerState(),
            removalRecoveryAvailable = removalRecovery.available(game),
        )
    }

    /**
     * Restores both the game and the timer from the entry, then saves and schedules them so the
     * sync store and the week store match the rewind.
     */
    fun returnToPreviousPhase() {
        val target = phaseHistory.pop() ?: return
        session = createJudgeSession(store, target.game, syncOrNull()); store.saveGameSnapshot(target.game); scheduleGame(target.game); gameTimer.restore(target.timer); updateGame()
    }
    /**
     * If restore fails, the undo option is hidden. On success, restoreRemovalGame has already
     * updated the UI state.
     */
    fun recoverLastRemoval() { if (!removalRecovery.restore(session.game)) screenState.value = screenState.value?.copy(removalRecoveryAvailable = false) }

    private fun updateStatus(message: String, accepted: Boolean = true) {
        screenState.value = screenState.value?.copy(statusText = message, statusAccepted = accepted)
    }

    fun updateProtocolNotes(text: String) =
        resultEdits.protocolNotes(text)

    /**
     * An alive player is removed through the normal guarded dispatch. A dead player is revived by
     * editing the snapshot directly, bypassing the reducer and phase history.
     */
    fun toggleAlive(id: String) {
        val player = session.game.players.firstOrNull { it.id == id } ?: return
        if (player.isAlive) {
            dispatch(SportsMafiaGameAction(SportsMafiaGameActionKind.RemovePlayer, playerId = id))
            return
        }
        if (screenState.value?.broadcast?.status == "paused") {
            updateStatus("Техническая ночь: сначала возобновите игру.", false)
            return
        }
        val players = session.game.players
            .map { if (it.id == player.id) it.copy(isAlive = !it.isAlive) else it }
        val debugGame = session.game.copy(players = players)
        session = createJudgeSession(store, debugGame, syncOrNull())
        store.saveGameSnapshot(debugGame)
        scheduleGame(debugGame)
        screenState.value = screenState.value?.copy(selectedPlayerId = null)
        updateGame()
    }

    private fun restoreRemovalGame(saved: AndroidJudgeRemovalRecoverySnapshot) {
        // The restored timer is always paused, so play resumes only when the judge starts it
        // again.
        session = createJudgeSession(store, saved.game, syncOrNull()); scheduleGame(saved.game); gameTimer.restore(saved.timer.withPause(true))
        screenState.value = screenState.value?.copy(
            game = saved.game,
            statusText = "Последнее снятие отменено",
            statusAccepted = true,
            selectedPlayerId = null,
            previousPhaseTitle = phaseHistory.previousTitle(),
            removalRecoveryAvailable = false,
        )
    }

    /**
     * By default the expected context is taken from the current game, so the speech controller can
     * compare it with the game when navigation runs.
     */
    fun nextSpeech(
        expected: SportsMafiaJudgeControlContext = SportsMafiaJudgeControlPolicy.context(session.game),
    ) {
        speechNavigation.next(expected)
    }
    fun previousSpeech(
        expected: SportsMafiaJudgeControlContext = SportsMafiaJudgeControlPolicy.context(session.game),
    ) {
        speechNavigation.previous(expected)
    }

    private fun publishBroadcast() {
        broadcastControls.publish()
    }
    /**
     * The technical night is persisted per game, so init can restore the paused broadcast and the
     * timer after a relaunch. Resuming clears it.
     */
    fun toggleBroadcastPause() {
        broadcastControls.togglePause()
        val state = screenState.value ?: return
        if (state.broadcast.status == "paused") {
            store.saveTechnicalNight(
                state.game.id,
                gameTimer.state,
                state.broadcast.timerWasPaused,
            )
            return
        }
        store.clearTechnicalNight(state.game.id)
    }
    fun toggleBroadcastRoles() {
        broadcastControls.toggleRoles()
    }

    /**
     * Stopping builds a new UI state, dropping selection and dialogs. The broadcast settings are
     * kept but marked "finished", which also makes the heartbeat stop scheduling.
     */
    fun confirmStop(winner: SportsMafiaWinningTeam) {
        if (
            demoAccessLost ||
            (weekMode?.expired() == true)
        ) {
            updateStatus("Срок демо закончился. Новые действия недоступны.", false)
            screenState.value = screenState.value?.copy(stopOpen = false)
            return
        }
        val updated = AndroidJudgeConduct.finished(session.game, winner)
        gameTimer.cancel()
        if (showPublicRating(updated)) resultRatings.load()
        session = createJudgeSession(store, updated, syncOrNull())
        store.saveGameSnapshot(updated)
        scheduleGame(updated)
        screenState.value = AndroidJudgeModeUiState(
            game = updated,
            timerSeconds = 0,
            statusText = "Игра остановлена",
            stopOpen = false,
            demoClubName = weekMode?.session?.clubName,
            demoExpiresAt = weekMode?.session?.expiresAt,
            broadcast = (screenState.value?.broadcast ?: AndroidJudgeBroadcastState())
                .copy(status = "finished"),
        )
    }
}
