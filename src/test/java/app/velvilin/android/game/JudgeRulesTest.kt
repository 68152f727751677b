/*
 * Robolectric tests that drive the judge setup controller, the roster draft helpers, the
 * prepared-lineup policy, launch intent resolution, the sync outbox codec, the phase timer and the
 * removal-recovery store directly. Network calls, search and scheduling are replaced by lambdas.
 * Every callback runs inline, so state can be asserted right after each call. The tests share one
 * game store, a `launched` list that records each game id handed to the launch callback, and a
 * `shown` timer state that the timer controller pushes on every tick.
 */
package app.velvilin.android.game

import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.AndroidJudgePreparedSeat
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaRole
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the judge jobs rest on, through the app's own classes (no network): setup, start and sync; the phase timer and the removal undo. */
@RunWith(RobolectricTestRunner::class)
class JudgeRulesTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own random club id
     * and fresh `launched` and `shown` values.
     */
    private val club = UUID.randomUUID().toString()
    private val store = AndroidSportsMafiaGameStore(app)

    /**
     * The start time is offset by `inHours * 3600` seconds, so 72 gives an evening three days
     * ahead. The title embeds the id, which keeps every generated evening distinct.
     */
    private fun event(id: String = UUID.randomUUID().toString(), inHours: Long = 0, status: String = "scheduled", prepared: Boolean = false) =
        AndroidJudgeEvent(id, club, "Вечер $id", "Клуб", "Москва", Instant.now().plusSeconds(inHours * 3600).toString(), status = status, prepared = prepared)

    /**
     * Filled by the launch callback passed to `controller`, in call order, so repeated launches of
     * one game show up as duplicates.
     */
    private val launched = mutableListOf<String>()

    /**
     * The `{ it() }` arguments invoke the passed block at once, and the roster search's work
     * lambda calls `work()` directly, so nothing is deferred. The second fetch lambda always fails
     * with "offline". Because `catalog` is read on every refresh, a test can swap the catalog
     * result between calls.
     */
    private fun controller(initial: AndroidJudgeSetupUiState, catalog: () -> Result<List<AndroidJudgeEvent>> = { Result.success(emptyList()) }) =
        AndroidJudgeSetupController(
            initial, "token", store, { Result.success(emptyList()) }, { _, _ -> Result.failure(IOException("offline")) },
            AndroidJudgeRosterSearch({ _, _ -> Result.success(emptyList()) }, { _, work -> work() }, { it() }, { it() }),
            { it() }, { it() }, {}, { launched += it }, accountId = "u1",
            preparedSnapshotStore = AndroidJudgePreparedSnapshotStore(File(app.filesDir, "prepared")),
            fetchCatalogForClub = { _, _ -> catalog() },
        )

    /**
     * Gives judge access to exactly one club and preselects it, so a catalog refresh targets that
     * club.
     */
    private val access = AndroidJudgeSetupUiState(
        hasJudgeAccess = true,
        clubs = listOf(AndroidClubRole(club, "Клуб", "judge", "active")),
        selectedClubId = club,
    )

    /**
     * Folds `rename` over seats 1 to 10 with padded names such as " Игрок 3 ". The start test then
     * sees these names trimmed.
     */
    private fun tenNames(game: SportsMafiaGameSnapshot) =
        (1..10).fold(game) { draft, seat -> AndroidJudgeRosterDraft.rename(draft, seat, " Игрок $seat ") }

    @Test
    fun setupControllerChoosesTheSourceFromTheCatalog() {
        val tonight = event()
        val later = event(inHours = 72)
        val cancelled = event(status = "cancelled")
        // Declared `var` and captured by the catalog lambda, so reassigning it changes what the
        // next `refreshCatalog` receives.
        var catalog = Result.success(listOf(tonight, later, cancelled))
        val setup = controller(access) { catalog }
        // Tonight's only open evening is picked on its own; a later one only when chosen.
        setup.refreshCatalog()
        assertEquals(tonight.id to false, setup.state.selectedEventId to setup.state.hasExplicitEventSelection)
        setup.selectEvent(later.id)
        assertEquals(later.id, setup.state.selectedEventId)
        // A cancelled evening cannot be chosen; a chosen evening that left the catalog is unbound.
        setup.selectEvent(cancelled.id)
        assertNull(setup.state.selectedEventId)
        setup.selectEvent(later.id)
        catalog = Result.success(listOf(tonight))
        setup.refreshCatalog()
        assertNull(setup.state.selectedEventId)
        // A passing failure keeps the catalog; a refused one removes the club's evenings.
        catalog = Result.failure(IOException("offline"))
        setup.refreshCatalog()
        assertEquals(listOf(tonight), setup.state.events)
        assertEquals("Не удалось загрузить турниры и вечера. Повторите проверку.", setup.state.error)
        // The same `IOException` message type as the passing failure, but with a 403
        // `VelviLinHttpError` as its cause. That cause alone turns the outcome into a cleared list
        // and an access error.
        catalog = Result.failure(IOException("denied", VelviLinHttpError(403, "forbidden")))
        setup.refreshCatalog()
        assertEquals(emptyList<AndroidJudgeEvent>() to "Нет доступа к списку игр клуба.", setup.state.events to setup.state.error)
    }

    @Test
    fun preparedLineupBecomesAClaimedDraftWhoseSeatsCanBeRestored() {
        val tournament = event(prepared = true).copy(tournament = true)
        val seats = (1..10).map { AndroidJudgePreparedSeat(it, "Игрок $it", UUID.randomUUID().toString()) }
        // Ten seats, each with a fresh profile id. The lineup state is "yours", while "ready" and
        // "claimed" are each rejected further down.
        val lineup = AndroidJudgePreparedLineup("l1", tournament.id, "Игра 1", 1, seats, UUID.randomUUID().toString(), "yours", "setup", tournament = true)
        // The draft takes the lineup's game id as its own id, and each seat's player id as that
        // player's `sourceUserId`.
        val draft = AndroidJudgePreparedGame.draft(tournament, lineup)!!
        assertEquals(lineup.gameId to seats.map { it.playerId }, draft.id to draft.players.map { it.sourceUserId })
        val state = access.copy(events = listOf(tournament), selectedEventId = tournament.id, draft = draft, preparedLineups = listOf(lineup), preparedSnapshotIsComplete = true)
        assertTrue(AndroidJudgePreparedRestorePolicy.canRestore(state))
        // Not when the saved copy is unconfirmed, the game has begun, or the lineup moved to another game or judge.
        assertFalse(AndroidJudgePreparedRestorePolicy.canRestore(state.copy(preparedSnapshotIsComplete = false)))
        assertFalse(AndroidJudgePreparedRestorePolicy.canRestore(state.copy(draft = draft.copy(currentPhase = SportsMafiaPhase.RoleAssignment))))
        assertFalse(AndroidJudgePreparedRestorePolicy.canRestore(state.copy(preparedLineups = listOf(lineup.copy(gameId = UUID.randomUUID().toString())))))
        assertFalse(AndroidJudgePreparedRestorePolicy.canRestore(state.copy(preparedLineups = listOf(lineup.copy(state = "claimed")))))
        // An unclaimed lineup gives no draft; an evening lineup needs a profile on every seat, a tournament one does not.
        assertNull(AndroidJudgePreparedGame.draft(tournament, lineup.copy(state = "ready")))
        // Only seat 10 (index 9) loses its profile id, to model a guest.
        val guest = seats.mapIndexed { i, seat -> if (i == 9) seat.copy(playerId = null) else seat }
        assertTrue(AndroidJudgePreparedGame.validSeats(lineup.copy(seats = guest)))
        assertFalse(AndroidJudgePreparedGame.validSeats(lineup.copy(seats = guest, tournament = false)))
    }

    @Test
    fun rosterDraftKeepsOneSeatPerPlayerStartsOnlyAFullTableAndShufflesWithinIt() {
        // Two names are given and come back trimmed; the rest of the table is blank.
        val draft = AndroidJudgeRosterDraft.create("Вечер", club, UUID.randomUUID().toString(), listOf(" Анна ", "Борис"))
        assertEquals(listOf("Анна", "Борис", ""), draft.players.take(3).map { it.name })
        val anna = AndroidJudgePlayerSuggestion("p-anna", "Анна", "Клуб")
        val seated = AndroidJudgeRosterDraft.choose(draft, 1, anna)!!
        // The profile already seated at seat 1 cannot be chosen for seat 2; `choose` returns null
        // instead of a draft.
        assertNull(AndroidJudgeRosterDraft.choose(seated, 2, anna))
        // An event registration that carries the already-seated profile "p-anna" is refused, while
        // a registration with no profile id is accepted.
        assertNull(AndroidJudgeRosterDraft.chooseEventRegistration(seated, 3, AndroidJudgeEventRosterEntry("r1", "Анна", "p-anna")))
        assertNotNull(AndroidJudgeRosterDraft.chooseEventRegistration(seated, 3, AndroidJudgeEventRosterEntry("r2", "Гость", null)))
        // Seat 11 is outside the ten-seat table, so `swap` returns the very same draft object.
        assertSame(seated, AndroidJudgeRosterDraft.swap(seated, 1, 11))
        // Ten named seats start the game (names trimmed); blank seats or a profile twice do not.
        assertFalse(AndroidJudgeRosterDraft.canStart(seated))
        val full = tenNames(draft)
        val started = AndroidJudgeRosterDraft.start(full)!!
        assertEquals(SportsMafiaPhase.RoleAssignment to "Игрок 1", started.currentPhase to started.players.first { it.seatNumber == 1 }.name)
        // Every seat gets the same profile, which makes `start` return null even though all ten
        // names are set.
        val twice = full.copy(players = full.players.map { it.copy(sourceUserId = "p-anna") })
        assertNull(AndroidJudgeRosterDraft.start(twice))
        // `Random(7)` makes the shuffle repeatable. The assertion only checks that the seats are
        // still 1 to 10 and the player ids are unchanged as a set.
        val shuffled = AndroidJudgeRosterDraft.shuffle(full, Random(7))
        assertEquals((1..10).toSet() to full.players.map { it.id }.toSet(), shuffled.players.map { it.seatNumber }.toSet() to shuffled.players.map { it.id }.toSet())
    }

    @Test
    fun gamesAreStartedOnceResumedAndOpenedFromTheirLaunch() {
        val draft = tenNames(AndroidJudgeRosterDraft.createStandalone("Игра", club))
        val setup = controller(access.copy(draft = draft))
        setup.startGame()
        // `single()` also fails the test unless exactly one game was stored.
        val game = store.loadGameSnapshots().single()
        assertEquals(listOf(game.id), launched)
        assertEquals(SportsMafiaPhase.RoleAssignment to null, game.currentPhase to store.loadDraftSnapshot())
        // The same seating is not started twice; an unfinished game is replaced only after confirmation, or resumed.
        val again = controller(access.copy(draft = draft, activeGame = game))
        again.confirmNewGame()
        assertEquals("Эта игра уже сохранена. Продолжите её или выберите следующую.", again.state.setupNotice)
        // With an active game, `startGame` only raises the confirmation flag and launches nothing.
        again.startGame()
        assertTrue(again.state.confirmNewGame)
        again.resumeGame()
        // Resuming launches the stored game's id a second time, so there is no new game.
        assertEquals(listOf(game.id, game.id), launched)
        // The judge screen opens the stored game named by the intent, a result only when finished, or a training game.
        fun open(intent: Intent, restored: String? = null) = AndroidJudgeLaunch.initialGame(intent, store, restored)
        assertEquals(game, open(Intent().putExtra("gameId", game.id)))
        // With the training flag, a restored id that names a stored game still yields that stored
        // game.
        assertEquals(game, open(Intent().putExtra("training", true), restored = game.id))
        // With the training flag, the saved-id extra gives the demo game, which opens at day
        // discussion with the Don on the last seat.
        val training = open(Intent().putExtra(AndroidJudgeLaunch.EXTRA_SAVED_GAME_ID, game.id).putExtra("training", true))
        assertEquals(AndroidJudgeGameFactory.DEMO_NAMES, training.players.map { it.name })
        assertEquals(SportsMafiaPhase.DayDiscussion to SportsMafiaRole.Don, training.currentPhase to training.players.last().role)
        // One passed name fills seat 1; the remaining seats get placeholder names like "Место 2".
        val evening = open(Intent().putExtra("eventId", "e1").putExtra("names", arrayOf("Анна")))
        assertEquals(listOf("Анна", "Место 2"), evening.players.take(2).map { it.name })
    }

    @Test
    fun syncOutboxSurvivesItsFileAndNeverOverwritesAnUnreadableOne() {
        val game = AndroidJudgeGameStart.eventGame("Вечер", club, UUID.randomUUID().toString())
        val event = AndroidJudgeLiveEvent("e1", "player_nominated", "Voting", null, "t1", 3, "№3 выставлен", null, false)
        // The first entry carries a snapshot, patch data and one live event. The second carries
        // only a pending delete for another game.
        val entries = listOf(
            AndroidJudgeSyncEntry("u1", game.id, game, 3, true, "paused", false, 2, true, false, 7, listOf(event)),
            AndroidJudgeSyncEntry("u1", "g2", deletePending = true),
        )
        val text = encodeJudgeSyncOutbox(entries)
        assertEquals(entries, decodeJudgeSyncOutbox(text))
        // Removing `deletePending` from the second entry imitates an older record; it decodes as
        // false and does not throw.
        val older = JSONObject(text).apply { getJSONArray("entries").getJSONObject(1).remove("deletePending") }
        assertFalse(decodeJudgeSyncOutbox(older.toString())[1].deletePending)
        // A version 2 outbox is rejected outright with `IllegalArgumentException`, even though its
        // entry list is empty.
        assertThrows(IllegalArgumentException::class.java) { decodeJudgeSyncOutbox("""{"version":2,"entries":[]}""") }
        // A snapshot changed while the earlier one was sending stays queued.
        var written: String? = null
        // The outbox reads the encoded text and writes into `written`, so the test can decode
        // exactly what it persisted.
        val outbox = AndroidJudgeSyncOutbox(read = { text }, write = { written = it })
        val sent = outbox.pending("u1").first()
        outbox.enqueue("u1", game.copy(title = "Вечер 2"))
        // The receipt covers the snapshot, the patch and event "e1", but it refers to the entry
        // taken before the retitled snapshot was queued.
        outbox.acknowledge(sent, AndroidJudgeSyncReceipt(snapshotSaved = true, patchSaved = true, eventIds = setOf("e1")))
        val left = decodeJudgeSyncOutbox(written!!).first { it.gameId == game.id }
        assertTrue(left.snapshotPending && !left.patchPending && left.events.none { it.clientEventId == "e1" })
        // An unreadable outbox is kept as it is: nothing more is queued over it.
        written = null
        // "{" cannot be parsed as JSON, so loading fails and the error is kept in `loadError`.
        val broken = AndroidJudgeSyncOutbox(read = { "{" }, write = { written = it })
        assertNotNull(broken.loadError)
        assertThrows(IllegalStateException::class.java) { broken.enqueue("u1", game) }
        // Nothing was written, so the unreadable content stays in place.
        assertNull(written)
    }

    /**
     * The shadow vibrator records the total vibration time and whether it is currently vibrating.
     */
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
    private var shown = AndroidJudgeTimerState()

    private fun timerFor(phase: SportsMafiaPhase) =
        AndroidJudgeTimerController(AndroidJudgeSpeechWarning(app), { AndroidJudgeGameFactory.trainingGame(phase) }) { shown = it }

    /**
     * Advances Robolectric's main looper clock, which is what fires the timer's scheduled ticks.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun phaseTimerWarnsInTheLastTenSecondsOfMinuteSpeechesPausesRunsIntoExtraTimeAndRestoresOnlyValidState() {
        // Night phases and shorter speeches give no warning.
        timerFor(SportsMafiaPhase.Night).start(20)
        timerFor(SportsMafiaPhase.DayDiscussion).start(30)
        idle(25_000)
        assertEquals(0L, vibrator.milliseconds)
        val timer = timerFor(SportsMafiaPhase.DayDiscussion)
        timer.start(60)
        // After 49 of 60 seconds, 11 remain, one second before the warning window.
        idle(49_000)
        assertEquals(11 to false, shown.remainingSeconds to vibrator.isVibrating)
        idle(1_000)
        assertEquals(true to true, shown.lastTenSeconds to vibrator.isVibrating)
        // `togglePause` returns true when it pauses and false when it resumes, as the next toggle
        // shows.
        assertTrue(timer.togglePause())
        idle(5_000)
        assertEquals(10, shown.remainingSeconds)
        timer.restore(timer.state.addExtra(30))
        assertFalse(timer.togglePause())
        // 10 main seconds run out, then 2 come off the 30 extra seconds, which leaves 28; the
        // vibration has stopped by then.
        idle(12_000)
        assertEquals(Triple(AndroidJudgeTimerStage.Extra, 28, false), Triple(shown.stage, shown.remainingSeconds, vibrator.isVibrating))
        idle(40_000)
        assertEquals(AndroidJudgeTimerStage.Finished, shown.stage)
        // A saved timer comes back only when its checkpoint is consistent, caught up unless paused.
        val saved = AndroidJudgeTimerState.start(60, true).addExtra(30).advance(20)
        assertEquals(saved, AndroidJudgeTimerState.restore(saved.checkpoint()))
        // An empty array and four other malformed checkpoints must all restore to null.
        listOf(
            intArrayOf(),
            intArrayOf(2, 40, 30, 30, 1, 0, 1, 0),
            intArrayOf(1, -1, 30, 30, 1, 0, 1, 0),
            intArrayOf(1, 40, 31, 30, 1, 0, 1, 0),
            intArrayOf(1, 40, 30, 30, 2, 0, 1, 0),
        ).forEach { assertNull(AndroidJudgeTimerState.restore(it)) }
        // 45,999 ms elapsed counts as 45 whole seconds. 40 of them use up the main time and 5 come
        // off the 30 extra, leaving 25.
        assertEquals(25, saved.restoredAt(savedElapsedMs = 1_000, nowElapsedMs = 46_999).remainingSeconds)
        // A paused state comes back unchanged even after 59 seconds of elapsed time.
        assertEquals(saved.withPause(true), saved.withPause(true).restoredAt(1_000, 60_000))
    }

    @Test
    fun aRemovalUndoRestoresOnlyTheUnchangedGameAndDropsBrokenOrStaleCheckpoints() {
        val before = AndroidJudgeGameFactory.trainingGame()
        // The game after the removal differs from the captured one only in seat 1 being dead.
        val after = before.copy(players = before.players.map { if (it.seatNumber == 1) it.copy(isAlive = false) else it })
        val timer = AndroidJudgeTimerState.start(60, true)
        val history = listOf(AndroidJudgePhaseCheckpoint(before.copy(currentPhase = SportsMafiaPhase.Agreement), timer))
        assertTrue(store.captureRemovalRecovery(before, timer, history))
        // Until `completeRemovalRecovery` records the post-removal game, restoring yields nothing.
        assertNull(store.restoreRemovalRecovery(after))
        assertTrue(store.completeRemovalRecovery(after))
        store.restoreRemovalRecovery(after)!!.let {
            assertEquals(Triple(before, true, SportsMafiaPhase.Agreement), Triple(it.game, it.timer.paused, it.phaseHistory.single().game.currentPhase))
        }
        // The undo applies only to the exact game recorded at completion; a changed note is enough
        // to refuse it.
        assertNull(store.restoreRemovalRecovery(after.copy(notes = "дальше")))
        // Once a newer snapshot is saved, even the matching post-removal game no longer restores.
        store.saveGameSnapshot(after.copy(notes = "дальше"))
        assertNull(store.restoreRemovalRecovery(after))
        // A checkpoint with another game's history is refused; a broken file is dropped.
        val otherGame = AndroidJudgePhaseCheckpoint(AndroidJudgeGameFactory.trainingGame(), timer)
        assertFalse(store.captureRemovalRecovery(before, timer, listOf(otherGame)))
        // Capturing and completing again with an empty history recreates the recovery file, so the
        // next step can corrupt it.
        store.captureRemovalRecovery(before, timer, emptyList())
        store.completeRemovalRecovery(after)
        val file = File(app.filesDir, "sports-mafia-removal-recovery.json")
        // Overwrites the recovery file with an unsupported schema. The restore then returns null
        // and deletes the file.
        file.writeText("{\"schema\":2}")
        assertNull(store.restoreRemovalRecovery(after))
        assertFalse(file.exists())
    }
}
