/*
 * Drives the judge's game-setup screen. It builds an AndroidJudgeSetupController from the stored
 * session and hands it network, storage and threading callbacks. Each state the controller emits
 * goes into `ui`, together with the locally saved finished games that belong to the selected club.
 * The user id read in onCreate becomes the owner account, and onResume, onRefresh and
 * savePaperRecord each check the stored session against it before going on. Starting a game, a
 * training game or a saved result opens AndroidJudgeModeActivity through intent extras.
 */
package app.velvilin.android.game

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.launchClubOs
import app.velvilin.android.network.AndroidJudgePlayerSuggestionsApi
import app.velvilin.android.network.AndroidJudgePreparedGamesApi
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.network.VelviLinEventsApi
import app.velvilin.android.network.VelviLinJudgeEventsApi
import app.velvilin.android.session.AndroidEventRosterPlayerCache
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import java.io.File

class AndroidJudgeSetupActivity : ComponentActivity() {
    /**
     * The EXTRA_ keys are intent extra names, and this class puts EXTRA_TRAINING,
     * EXTRA_DEBUG_LOCAL and EXTRA_GAME_ID on its intents. The STATE_ keys name the instance-state
     * entries that onSaveInstanceState writes and onCreate reads back.
     */
    companion object {
        const val EXTRA_DEBUG_LOCAL = "debugLocal"
        const val EXTRA_TRAINING = "training"
        const val EXTRA_EVENT_ID = "eventId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CLUB_ID = "clubId"
        const val EXTRA_GAME_ID = "gameId"
        const val EXTRA_NAMES = "names"
        private const val STATE_CLUB = "judge.setup.club"
        private const val STATE_EVENT = "judge.setup.event"
        private const val STATE_EVENT_EXPLICIT = "judge.setup.event.explicit"
        private const val STATE_ROSTER = "judge.setup.roster"
    }

    /**
     * Compose state read by setContent, so every assignment recomposes the screen.
     */
    private val ui = mutableStateOf(AndroidJudgeSetupUiState())
    /**
     * Used to move work from worker threads back onto the main thread, and to run delayed work
     * there.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var controller: AndroidJudgeSetupController
    /**
     * Makes sure a ready table is entered automatically at most once per activity instance.
     */
    private var didAutoEnterTable = false
    /**
     * The session's user id at creation. It stays null with no session, and then savePaperRecord
     * always returns early.
     */
    private var ownerAccountId: String? = null
    /**
     * Finished games across all clubs, newest first, filtered by club only in savedResults.
     */
    private var localResults: List<SportsMafiaGameSnapshot> = emptyList()
    private lateinit var gameStore: AndroidSportsMafiaGameStore
    private lateinit var destinations: AndroidJudgeSetupDestinations
    private var debugRoster = false
    private var debugSharedSetup = false
    /**
     * True when the saved state had an open roster draft. onResume passes it once to refreshAccess
     * and then clears it.
     */
    private var reopenRosterAfterRestore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val store = AndroidSessionStore(this)
        val session = store.load()
        ownerAccountId = session?.userId
        val clubs = session?.judgeClubs.orEmpty()
        val currentOwner = ownerAccountId
        destinations = AndroidJudgeSetupDestinations(this, currentOwner)
        gameStore = AndroidSportsMafiaGameStore(this)
        // A saved club is reused only if the session still lists it. For example, a saved "c2"
        // while the session holds only "c1" falls back to destinations.club.
        val initialClub = savedInstanceState?.getString(STATE_CLUB)
            ?.takeIf { saved -> clubs.any { it.clubId == saved } }
            ?: destinations.club(clubs)
        debugRoster = false
        debugSharedSetup = false
        reopenRosterAfterRestore = savedInstanceState?.getBoolean(STATE_ROSTER) == true
        val initialUi = when {
            debugRoster -> AndroidJudgeSetupPreview.rosterState()
            debugSharedSetup -> AndroidJudgeSetupPreview.sharedSetupState()
            else -> AndroidJudgeSetupUiState(
                clubs = clubs,
                canCreate = clubs.isNotEmpty(),
                loading = clubs.isNotEmpty(),
                selectedClubId = initialClub,
                currentJudgeName = session?.nickname.orEmpty(),
                selectedEventId = if (savedInstanceState != null) {
                    // After recreation the saved value wins even when it is null, so destinations
                    // is asked only on a fresh start.
                    savedInstanceState.getString(STATE_EVENT)
                } else {
                    destinations.source(initialClub)
                },
                hasExplicitEventSelection = if (savedInstanceState != null) {
                    savedInstanceState.getBoolean(STATE_EVENT_EXPLICIT)
                } else {
                    destinations.hasSelection(initialClub)
                },
                hasJudgeAccess = session != null && clubs.isNotEmpty(),
            )
        }
        val api = AndroidJudgePreparedGamesApi()
        val catalog = AndroidJudgeSourceCatalog(api)
        val suggestions = AndroidJudgePlayerSuggestionsApi()
        // The search gets delayed main-thread scheduling, a new background thread per job and a
        // way to post results back to the main thread.
        val search = AndroidJudgeRosterSearch(
            suggestions::search,
            { delay, work -> main.postDelayed({ work() }, delay) },
            { work -> Thread { work() }.start() },
            { work -> main.post { work() } },
        )
        // Fetches run on new raw threads, and their results are posted to `main` before state
        // reaches the UI callback.
        controller = AndroidJudgeSetupController(
            initialUi,
            session?.token,
            gameStore,
            { token -> VelviLinJudgeEventsApi().fetchEvents(token) },
            { id, token -> VelviLinEventsApi().fetchExact(id, token) },
            search,
            { work -> Thread { work() }.start() },
            { work -> main.post { work() } },
            { next ->
                ui.value = if (debugSharedSetup) next else next.copy(
                    savedResults = savedResults(next.selectedClubId),
                )
                // Enter an already available table once, as soon as loading is done.
                if (!debugRoster && !debugSharedSetup && !didAutoEnterTable && next.canOpenTable && !next.loading) {
                    // The open is posted rather than run inline, so several states can queue posts
                    // before the first one runs. The flag and isInitialized are checked again
                    // inside because the callback may fire while the controller is still being
                    // constructed.
                    main.post {
                        if (::controller.isInitialized && !didAutoEnterTable) {
                            didAutoEnterTable = true
                            // An already active table is resumed first, and the selected table is
                            // opened only if that returns false.
                            if (!controller.openExistingActiveSelectedTable()) controller.openSelectedTable()
                        }
                    }
                }
            },
            ::launchGame,
            fetchClubs = {
                val response = VelviLinAuthApi().fetchMe(it)
                response.fold(
                    onSuccess = { updated ->
                        try {
                            // The session is read again so that a refreshed profile is never saved
                            // over a different account. error() throws inside the try, and the
                            // catch turns that into Result.failure.
                            val currentSession = AndroidSessionStore(applicationContext).load()
                            // Both the stored session and the fetched profile must still belong to
                            // the owner. A sign-out (null) also counts as a mismatch.
                            if (currentSession?.userId != ownerAccountId || updated.userId != ownerAccountId) {
                                error("Judge account changed")
                            }
                            AndroidSessionStore(applicationContext).save(updated)
                            Result.success(updated.judgeClubs)
                        } catch (error: Throwable) {
                            Result.failure(error)
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
            },
            accountId = session?.userId,
            openClubGamesForEvent = { clubId, _ ->
                val token = session?.token
                if (token == null) {
                    // Without a token the user is only asked to sign in. With a token, a message
                    // is shown and the club journal is launched, with a toast if that launch
                    // fails.
                    Toast.makeText(this, "Нужен вход в аккаунт, чтобы открыть журнал клуба.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this,
                        "Игра не сохранена на этом устройстве. Выберите вечер в журнале клуба.",
                        Toast.LENGTH_LONG,
                    ).show()
                    launchClubOs(this, token, clubId, main) {
                        Toast.makeText(this, "Не удалось открыть журнал клуба. Повторите позже.", Toast.LENGTH_LONG).show()
                    }
                }
            },
            preparedSnapshotStore = AndroidJudgePreparedSnapshotStore(File(filesDir, "judge-prepared-rosters")),
            fetchCatalogForClub = catalog::fetch,
            fetchPreparedForSource = api::lineups,
            claimPreparedForSource = { event, code, authToken -> api.claim(event.clubId, code, authToken) },
            validatePreparedSource = catalog::validate,
            playerCache = AndroidEventRosterPlayerCache(this),
        )
        // selectClub and selectSource record the choice in destinations before telling the controller, so
        // a later fresh start defaults to the same club and source.
        setContent {
            AndroidJudgeSetupRoute(
                state = ui.value,
                controller = controller,
                selectClub = { destinations.chooseClub(it); controller.selectClub(it) },
                selectSource = { destinations.chooseSource(ui.value.selectedClubId, it); controller.selectEvent(it) },
                openTraining = ::openTraining,
                openResult = ::openSavedResult,
                goBack = ::finish,
                onSavePaper = ::savePaperRecord,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // A different stored user, or a signed-out session, closes the controller and ends the
        // activity before any reload.
        if (!debugRoster && !debugSharedSetup) {
            val currentSession = AndroidSessionStore(this).load()
            if (currentSession?.userId != ownerAccountId) {
                controller.close()
                finish()
                return
            }
        }
        // Reloaded on each resume so that games finished in the judge mode screen appear in the
        // list.
        if (!debugSharedSetup) reloadArchive()
        if (!debugRoster && !debugSharedSetup) {
            controller.restoreLocalSeatingDraft()
            // Runs after the seating draft is restored, so access refresh sees the restored draft.
            controller.refreshAccess(reopenRosterAfterRestore)
        }
        reopenRosterAfterRestore = false
    }

    private fun reloadArchive() {
        // Only snapshots in the Result phase count as saved results.
        localResults = gameStore.loadGameSnapshots().filter { it.currentPhase == SportsMafiaPhase.Result }.sortedByDescending { it.createdAtEpochSeconds }
        // Ownership is rebuilt from the snapshots plus the sync outbox file before savedResults
        // filters on it.
        destinations.recoverGameOwners(
            localResults,
            File(filesDir, "judge-sync-outbox.json"),
        )
        ui.value = ui.value.copy(savedResults = savedResults(ui.value.selectedClubId))
    }

    /**
     * Keeps only games that destinations attributes to the given club. A null club is passed
     * through unchanged.
     */
    private fun savedResults(club: String?) = localResults.filter { destinations.ownsGame(it.id, club) }

    fun savePaperRecord(club: String, game: SportsMafiaGameSnapshot) {
        // Nothing is saved unless the owner is still signed in, the club is still selected and
        // judge access holds.
        val currentOwner = ownerAccountId ?: return
        val currentSession = AndroidSessionStore(this).load()
        if (currentSession?.userId != currentOwner ||
            club != ui.value.selectedClubId ||
            !ui.value.hasJudgeAccess
        ) return
        // The snapshot is stored before ownership is recorded and sync is scheduled. The archive
        // is then reloaded so the new game shows at once.
        gameStore.saveGameSnapshot(game)
        destinations.recordGame(game.id, club)
        AndroidJudgeSyncRuntime.create(applicationContext).schedule(game)
        reloadArchive()
        Toast.makeText(this, "Игра сохранена", Toast.LENGTH_SHORT).show()
    }

    fun openSavedResult(id: String) {
        // The id is looked up only among the selected club's results, so an id from another club
        // does nothing.
        val game = savedResults(ui.value.selectedClubId).find { it.id == id } ?: return
        startActivity(
            Intent(this, AndroidJudgeModeActivity::class.java)
                .putExtra("savedGameId", id)
                .putExtra(EXTRA_TRAINING, game.title == "Тренировочная игра")
                .putExtra(EXTRA_DEBUG_LOCAL, false),
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CLUB, controller.state.selectedClubId)
        outState.putString(STATE_EVENT, controller.state.selectedEventId)
        outState.putBoolean(STATE_EVENT_EXPLICIT, controller.state.hasExplicitEventSelection)
        // Records only whether a draft existed, not the draft itself. onCreate turns it back into
        // reopenRosterAfterRestore.
        outState.putBoolean(STATE_ROSTER, controller.state.draft != null)
    }

    override fun onDestroy() {
        // The controller is closed before super.onDestroy runs.
        controller.close()
        super.onDestroy()
    }

    fun openTraining() {
        // Only the training flag is sent, with no game id or saved game id.
        startActivity(Intent(this, AndroidJudgeModeActivity::class.java).putExtra(EXTRA_TRAINING, true))
    }

    fun launchGame(gameId: String) {
        // The game is attributed to the selected club before launch, so it is listed under that
        // club after it finishes.
        destinations.recordGame(gameId, ui.value.selectedClubId)
        startActivity(
            Intent(this, AndroidJudgeModeActivity::class.java)
                .putExtra(EXTRA_GAME_ID, gameId)
                .putExtra(EXTRA_DEBUG_LOCAL, false),
        )
    }
}
