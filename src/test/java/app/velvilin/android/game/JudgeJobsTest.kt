/*
 * Runs the judge-mode jobs end to end against the stub backend, signed in as the club's judge: the
 * week-demo link, the setup activity, the judge screen in each game phase, and the sync runtime
 * that mirrors games to the server. Tests start setup or the judge screen with ActivityScenario,
 * often with intents that a previous activity started, and read the outcome from the local game
 * store, the server store or the intents started next. Local state is checked through a fresh
 * AndroidSportsMafiaGameStore over the app's files, so every check reads what the screens saved.
 * Some tests change the server store first, such as inserting a tournament, a conflicting game or
 * a completed demo game, to steer what the app meets.
 */
package app.velvilin.android.game

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.velvilin.android.SignedInRule
import app.velvilin.android.awaitTag
import app.velvilin.android.awaitText
import app.velvilin.android.launch
import app.velvilin.android.reveal
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaWinningTeam
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.Game
import app.velvilin.stubs.backend.Tournament
import app.velvilin.stubs.backend.s
import app.velvilin.stubs.backend.uid
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs H2 and J1-J24: judge mode from the app's start (Home, the week-demo link, setup as Home opens it, the judge screen as setup starts it) against the backend replacement, and the sync behind it. */
@RunWith(RobolectricTestRunner::class)
class JudgeJobsTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("owner@club.example", "judge-2024")).around(compose)

    /**
     * A new store object on each access, so each read reflects what the screens saved last.
     */
    private val games get() = AndroidSportsMafiaGameStore(app)

    /** Setup as Home's "judge mode" starts it; with no source chosen yet it enters the club's standalone table. */
    private fun openSetup(tag: String = "judge_roster_screen") =
        ActivityScenario.launch(AndroidJudgeSetupActivity::class.java).also { compose.awaitTag(tag) }

    private fun backToSelection() {
        compose.tapText("Назад")
        compose.awaitTag("judge_setup_selection")
    }

    /**
     * Restricts text matches to popup menus, so an item is not confused with the same text in the
     * form behind it.
     */
    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    /**
     * Each setup action is reached by opening the actions menu first.
     */
    private fun setupAction(tag: String) {
        compose.tap("game.setup.actions")
        compose.tap(tag)
    }

    /**
     * Reads a seat from the saved draft; `!!` requires that setup has saved one.
     */
    private fun seat(number: Int) = games.loadDraftSnapshot()!!.seat(number)

    private val server get() = host.backend.store.games
    /**
     * The foul button is matched by its content description.
     */
    private val foulPlus = hasContentDescription("Увеличить количество фолов")

    /** Opens the judge screen as setup resumes a stored club game (here seated as the app's training table) in [phase]. */
    private fun open(phase: SportsMafiaPhase = SportsMafiaPhase.DayDiscussion) =
        open(storedGameIntent(AndroidJudgeGameFactory.trainingGame(phase).copy(title = "Вечер игр")))

    private fun open(intent: Intent) = ActivityScenario.launch<AndroidJudgeModeActivity>(intent).also { compose.awaitTag("judge_screen") }

    /** The training table, as setup's "Тренировка" opens it. */
    private fun openTraining() = open(Intent(app, AndroidJudgeModeActivity::class.java).putExtra(AndroidJudgeSetupActivity.EXTRA_TRAINING, true))

    private fun nextSpeech() {
        compose.advance(600) // a second tap within 500 ms is taken for a double tap
        compose.tap("judge_next_speech")
    }

    /**
     * A game tied to the club's next evening, used where the server must record the event and
     * owner.
     */
    private fun eveningGame() = AndroidJudgeGameStart.eventGame("Вечер игр", VELVET, uid("event/v-next"))

    /** The club's week-demo link, opened from outside the app. */
    private fun openWeekDemoLink() = launch("velvilin://club-week-demo?token=velvet-week-demo")

    @Test
    fun h2WeekDemoLinkOffersTheClubsTrialJudgeGame() {
        val main = openWeekDemoLink()
        compose.awaitText("Клуб: Velvet Mafia")
        compose.tapText("Начать пробную игру")
        // The intent that the main activity started from the demo offer.
        val game = compose.started(main)
        assertEquals(AndroidJudgeModeActivity::class.java.name, game.component!!.className)
        val grant = host.backend.store.demoGrants.getValue("velvet-week-demo")
        assertEquals(grant.id, game.getStringExtra(AndroidJudgeModeActivity.EXTRA_WEEK_GRANT_ID))
        // The week token passed to the judge screen must identify a demo session created for the
        // same grant.
        assertEquals(grant, host.backend.store.demoSessions.getValue(game.getStringExtra(AndroidJudgeModeActivity.EXTRA_WEEK_TOKEN)!!).grant)
    }

    @Test
    fun j1HomeOpensSetupForTheJudgesClubAndAnotherAccountClosesIt() {
        val main = launch()
        compose.tap("home_open_judge")
        // The intent that Home started is replayed to launch setup.
        val setup = ActivityScenario.launch<AndroidJudgeSetupActivity>(compose.started(main))
        compose.awaitTag("judge_roster_screen")
        compose.onNodeWithText("Velvet Mafia · Михаил").assertExists()
        // Another account signs in meanwhile: back on the screen, the owner's table closes.
        setup.moveToState(Lifecycle.State.STARTED)
        signInAs("anna@club.example", "mafia-2024")
        setup.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnResume(it) }
        assertTrue(setup.finishing())
        // Without a judge role the club table is closed; only the training table is offered.
        openSetup("judge_setup_training")
        compose.onNodeWithText("Клубный стол закрыт").assertExists()
    }

    @Test
    fun j2TableIsBoundToATournamentFromTheRefreshedCatalog() {
        openSetup()
        backToSelection()
        // A tournament published after the catalog was cached appears after a refresh.
        val id = uid("tournament/winter")
        // The tournament goes into the server store after the catalog was cached, so only a
        // refresh can show it.
        host.backend.store.tournaments[id] = Tournament(id, VELVET, "Зимний кубок", "ongoing", null, null, "mu-9", emptyList(), emptyList())
        compose.tap("judge.setup.refreshCatalog")
        compose.tap("judge.setup.contextSettings")
        compose.tap("judge.setup.tournamentPicker")
        compose.awaitText("Зимний кубок")
        // The newly added tournament only proves the refresh; the table is bound to an existing
        // league.
        menuItem("Осенняя лига 2025").performClick()
        compose.awaitText("Игра №5 · Готова")
        // The next start opens on the same source.
        openSetup("judge_setup_selection")
        // A new setup opens on the selection screen with the same tournament still chosen.
        compose.awaitText("Турнир · Осенняя лига 2025")
    }

    @Test
    fun j3PreparedLineupIsClaimedAndItsSeatsRestored() {
        openSetup()
        backToSelection()
        compose.tap("judge.setup.contextSettings")
        compose.tap("judge_setup_event_picker")
        compose.tap(AndroidUiTags.judgeEvent(uid("event/v-next")))
        val lineup = host.backend.store.lineups.getValue(uid("lineup/v-next-1"))
        compose.tap("judge.prepared.lineup.${lineup.id}")
        compose.onNodeWithText("1. Борис").assertExists()
        compose.tap("judge.prepared.load")
        compose.tapText("Загрузить и перейти к столу")
        compose.awaitTag("judge_roster_screen")
        // Loading the lineup claims it on the server for the judge's account.
        assertEquals(OWNER_ACCOUNT, lineup.claimedBy)
        // The evening's ten players sit at the table in the lineup's order.
        assertEquals(lineup.seats.map { it.second to it.third }, (1..10).map { seat(it).name to seat(it).sourceUserId })
        compose.reveal(hasTestTag("judge_roster_name_1"))
        compose.onNodeWithTag("judge_roster_name_1").performTextReplacement("Гость")
        // Restore undoes the manual rename and puts the lineup's player back in seat 1.
        setupAction("game.setup.action.restore")
        assertEquals("Борис" to uid("player/boris"), seat(1).name to seat(1).sourceUserId)
    }

    @Test
    fun j4SeatsAreFilledFromRegistrationsAndSuggestionsThenSwappedAndCleared() {
        // Tonight's evening (registered: Анна, Борис) is chosen for the table on its own.
        host.backend.store.events.getValue(uid("event/v-later")).scheduledAt = Instant.now()
        openSetup()
        compose.onNodeWithText("Вечер · Турнирная тренировка").assertExists()
        setupAction("game.setup.action.catalog")
        compose.awaitText("Нажмите игрока, чтобы добавить его на место №1.")
        compose.tapText("Анна")
        assertEquals(uid("player/anna"), seat(1).sourceUserId)
        compose.reveal(hasTestTag("judge_roster_name_2"))
        compose.onNodeWithTag("judge_roster_name_2").performScrollTo().performTextInput("Бор")
        // The suggestion tag carries the seat number and the suggested player's id.
        compose.tap("judge_roster_suggestion_2_${uid("player/boris")}")
        assertEquals("Борис", seat(2).name)
        // Placing mode: tap two seat numbers to swap them.
        setupAction("game.setup.action.reorder")
        compose.tap(hasContentDescription("Место 1"))
        compose.tap(hasContentDescription("Место 2"))
        // Tapping seat 1 and then seat 2 swaps their occupants.
        assertEquals("Борис" to "Анна", seat(1).name to seat(2).name)
        setupAction("game.setup.action.clear")
        compose.tapText("Очистить")
        compose.awaitText("0 / 10")
        // Clearing leaves every draft seat with a blank name and no linked user.
        assertTrue(games.loadDraftSnapshot()!!.players.all { it.name.isBlank() && it.sourceUserId == null })
    }

    @Test
    fun j5StartedGameOpensTheJudgeScreenAndIsResumedOnReturn() {
        val setup = openSetup()
        compose.tap("judge_roster_start")
        val launch = compose.started(setup)
        val gameId = launch.getStringExtra(AndroidJudgeSetupActivity.EXTRA_GAME_ID)!!
        // Starting writes the game locally in role assignment before the judge screen opens.
        assertEquals(SportsMafiaPhase.RoleAssignment, games.loadGameSnapshots().single { it.id == gameId }.currentPhase)
        ActivityScenario.launch<AndroidJudgeModeActivity>(launch)
        compose.awaitTag("judge_screen")
        // Setup opened again goes straight back to the unfinished game.
        val again = ActivityScenario.launch(AndroidJudgeSetupActivity::class.java)
        // With an unfinished game stored, setup immediately starts the judge screen for the same
        // game id.
        assertEquals(gameId, compose.started(again).getStringExtra(AndroidJudgeSetupActivity.EXTRA_GAME_ID))
    }

    @Test
    fun j6TrainingTableStartsAGeneratedGame() {
        val setup = openSetup()
        backToSelection()
        compose.tap("judge_setup_advanced_toggle")
        compose.tapText("Тренировка")
        val launch = compose.started(setup)
        // The training flag travels as an intent extra.
        assertTrue(launch.getBooleanExtra(AndroidJudgeSetupActivity.EXTRA_TRAINING, false))
        ActivityScenario.launch<AndroidJudgeModeActivity>(launch)
        compose.awaitTag("judge_screen")
        compose.awaitText("Аврора")
    }

    @Test
    fun j7PaperProtocolIsSavedAsAFinishedGameAndSynced() {
        openSetup()
        backToSelection()
        compose.tap("judge.setup.paperEntry")
        compose.awaitText("Бланк проведённой игры")
        // Each name field is found by its placeholder, which carries the seat number.
        for (n in 1..10) compose.onNode(hasSetTextAction() and hasText("Ник · место $n")).performScrollTo().performTextInput("Игрок $n")
        // Seats 7-10: sheriff, two mafia, don (each menu opens from the first "Мирный" left after seat 6).
        for (role in listOf("Шериф", "Мафия", "Мафия", "Дон")) {
            // Index 6 is the seventh remaining "Мирный": first seat 7's, and once that seat
            // changes, seat 8's, so the four roles fill seats 7 to 10.
            compose.onAllNodesWithText("Мирный")[6].performScrollTo().performClick()
            menuItem(role).performClick()
        }
        compose.tapText("Выбрать результат")
        menuItem("Победа мирных").performClick()
        compose.tapText("Сохранить игру")
        compose.awaitText("Сохранено игр: 1")
        val saved = games.loadGameSnapshots().single()
        assertEquals(SportsMafiaPhase.Result to SportsMafiaWinningTeam.Civilians, saved.currentPhase to saved.winningTeam)
        // Synced once the server holds the game under the club.
        compose.until { host.backend.store.games[saved.id]?.clubId == VELVET }
    }

    @Test
    fun j8FinishedGameIsOpenedFromTheArchive() {
        val setup = openSetup()
        compose.tap("judge_roster_start")
        val gameId = compose.started(setup).getStringExtra(AndroidJudgeSetupActivity.EXTRA_GAME_ID)!!
        // The game is finished at the table (the judge screen writes the result to the same store).
        val game = games.loadGameSnapshots().single { it.id == gameId }
        // The result is written straight into the local store, as the judge screen would.
        games.saveGameSnapshot(game.copy(currentPhase = SportsMafiaPhase.Result, winningTeam = SportsMafiaWinningTeam.Mafia))
        // Cycling setup through STARTED and RESUMED makes it reload and count the finished game.
        setup.moveToState(Lifecycle.State.STARTED)
        setup.moveToState(Lifecycle.State.RESUMED)
        compose.awaitText("Сохранено игр: 1")
        compose.tap("judge.setup.openArchive")
        compose.tapText("Победа мафии")
        val launch = compose.started(setup)
        // The archive opens the saved game through its own extra.
        assertEquals(gameId, launch.getStringExtra(AndroidJudgeLaunch.EXTRA_SAVED_GAME_ID))
        ActivityScenario.launch<AndroidJudgeModeActivity>(launch)
        compose.awaitTag("judge_result_screen")
    }

    @Test
    fun j9RolesAreDealtWithinTheLimitsUndoneResetAndFinished() {
        open(SportsMafiaPhase.RoleAssignment)
        compose.tap("assign_role_1_Civilian")
        compose.tap("assign_role_2_Mafia")
        compose.tap("judge.roleAssignment.undo")
        // Undo removes only the last assignment, leaving one of ten dealt.
        compose.onNodeWithText("1/10").assertExists()
        compose.tap("judge.roleAssignment.resetAll")
        compose.tapText("Сбросить роли")
        compose.onNodeWithText("0/10").assertExists()
        // The deal has six civilians, two mafia, one don and one sheriff.
        val deal = listOf("Civilian", "Mafia", "Civilian", "Don", "Civilian", "Civilian", "Sheriff", "Mafia", "Civilian", "Civilian")
        deal.forEachIndexed { index, role ->
            if (index == 8) compose.onNodeWithTag("assign_role_9_Mafia").assertIsNotEnabled()
            compose.tap("assign_role_${index + 1}_$role")
        }
        compose.tapText("Начать речи")
        // Starting speeches moves the game to Agreement, and the stored roles, read in seat order,
        // must equal the deal.
        assertEquals(SportsMafiaPhase.Agreement to deal, storedGame().let { g -> g.currentPhase to g.players.sortedBy { it.seatNumber }.map { it.role.name } })
    }

    @Test
    fun j10InterludePhasesCountDownAndOpenTheDay() {
        open(SportsMafiaPhase.Agreement)
        assertEquals(60, compose.seconds("judge_timer"))
        compose.advance(3_000)
        // The 60-second timer reads 57 after three seconds; free seating then restarts it at 40.
        assertEquals(57, compose.seconds("judge_timer"))
        compose.tapText("Свободная посадка")
        assertEquals(40, compose.seconds("judge_timer"))
        compose.tapText("Начать день")
        compose.onNodeWithTag("judge_phase").assertTextEquals("День 1")
        assertEquals(SportsMafiaPhase.DayDiscussion, storedGame().currentPhase)
    }

    @Test
    fun j11DaySpeechesRunOnTheTimerAndAPlayerIsMarkedOutAndBack() {
        openTraining()
        val speaker = compose.onNodeWithTag("judge_current_speaker")
        speaker.assertTextEquals("Говорит · №1 Аврора")
        compose.tap("judge.day.pause")
        compose.advance(5_000)
        // Five seconds after the tap the speech timer, counting down from 60, reads 55.
        assertEquals(55, compose.seconds("judge_speech_timer"))
        compose.tap("compensated_1")
        val extra = "После основного времени — дополнительные 30 секунд"
        // The signal may expose the text either as text or as a content description, so both are
        // accepted in the unmerged tree.
        compose.onNode(hasTestTag("judge_speech_timer_signal") and (hasText(extra) or hasContentDescription(extra)), true).assertExists()
        compose.tap("judge_next_speech")
        speaker.assertTextEquals("Говорит · №2 Север")
        compose.tap("judge_previous_speech")
        speaker.assertTextEquals("Говорит · №1 Аврора")
        compose.tap("player_card_4")
        compose.tap("judge.day.alive")
        compose.tap("judge.discipline.confirm")
        // Marking a player out needs confirmation; marking the same player back needs none.
        assertFalse(storedGame().seat(4).isAlive)
        compose.tap("player_card_4")
        compose.tap("judge.day.alive")
        assertTrue(storedGame().seat(4).isAlive)
    }

    @Test
    fun j12NominationsFollowTheSpeakersAndTheDayEndsInTheVote() {
        openTraining()
        compose.tapPanelNumber(3)
        compose.tapPanelNumber(3)
        // Tapping seat 3 twice nominates it and then withdraws it, so nobody is nominated yet.
        assertEquals(emptyList<String>(), storedGame().nominees)
        compose.tapPanelNumber(3)
        // Seat 5 is nominated during the second speech, after seat 3's.
        nextSpeech()
        compose.tap("player_card_5")
        compose.tap("judge.day.nomination")
        storedGame().let { assertEquals(listOf(it.seat(3).id, it.seat(5).id), it.nominees) }
        // Nine more speeches finish the ten-seat day and open the vote.
        repeat(9) { nextSpeech() }
        assertEquals(SportsMafiaPhase.Voting, storedGame().currentPhase)
        compose.onNodeWithTag("judge.voting.nominee.5").assertExists()
    }

    @Test
    fun j13VotesAndVotersAreCountedThenATieGoesToSpeechesARevoteAndTheAllOutVote() {
        open(SportsMafiaPhase.Voting)
        compose.tap("judge.voting.count.1.4")
        compose.tap("judge.voters.open.2")
        listOf(5, 6, 7, 8).forEach { compose.tap("judge.voters.voter.$it") }
        compose.tap("judge.voters.save")
        // Four votes for the first nominee and four recorded voters for the second leave 10 − 8 =
        // 2.
        compose.onNodeWithTag("judge.voting.remaining").assertTextEquals("2 / 10")
        storedGame().let { g -> assertEquals(listOf(5, 6, 7, 8).map { g.seat(it).id }, g.votingVotersByNomineeId?.get(g.seat(2).id)) }
        compose.tap("judge.voting.count.3.2")
        // The third nominee gets 2, leaving the first two tied at 4, so the tie goes to their
        // speeches.
        compose.tap("judge.voting.confirm")
        compose.onNodeWithTag("judge_split_active_speaker").assertTextEquals("№1 Аврора")
        compose.tapText("Следующая речь")
        compose.onNodeWithTag("judge_split_active_speaker").assertTextEquals("№2 Север")
        compose.tapText("Следующая речь")
        compose.awaitText("Переголосование")
        // The revote keeps only the tied nominees.
        compose.onNodeWithTag("judge.voting.nominee.3").assertDoesNotExist()
        compose.tap("judge.voting.count.1.5")
        compose.tap("judge.voting.count.2.5")
        // A second tie at 5 each leads to the all-out vote.
        compose.tap("judge.voting.confirm")
        compose.awaitText("ОБЩЕЕ ГОЛОСОВАНИЕ")
        // The last clickable "6" is chosen.
        compose.onAllNodes(hasText("6") and hasClickAction()).onLast().performClick()
        compose.tapText("Подтвердить")
        val game = storedGame()
        assertFalse(game.seat(1).isAlive)
        // After the all-out vote, seat 1 is out and seat 2 is queued for a final speech.
        assertEquals(listOf(game.seat(2).id), game.finalSpeechQueueIds)
    }

    @Test
    fun j14FoulsDisqualifyOnlyAfterConfirmationAndTheRemovalCanBeUndone() {
        openTraining()
        // The fourth foul asks for confirmation; cancelling leaves the player alive with three
        // fouls.
        repeat(4) { compose.tap(foulPlus) }
        compose.awaitText("Подтвердить дисквалификацию?")
        compose.tap("judge.discipline.cancel")
        assertEquals(true to 3, storedGame().seat(1).let { it.isAlive to it.fouls })
        compose.tap(foulPlus)
        compose.tap("judge.discipline.confirm")
        assertFalse(storedGame().seat(1).isAlive)
        compose.reveal(hasText("голосования не будет", true) and hasText("вылет за 4-й фол", true))
        compose.tap("judge.removal.recovery")
        // Recovery brings the player back with three fouls, and the recovery action then
        // disappears.
        assertEquals(true to 3, storedGame().seat(1).let { it.isAlive to it.fouls })
        compose.onNodeWithTag("judge.removal.recovery").assertDoesNotExist()
    }

    @Test
    fun j15TheNightKillAndChecksLeadToTheVictimsFinalSpeech() {
        open(SportsMafiaPhase.Night)
        compose.tapPanelNumber(3)
        compose.tap("night_don_5")
        compose.tap("night_sheriff_8")
        // A second tap on seat 8 clears the sheriff's choice, so the check lands on seat 10.
        compose.tap("night_sheriff_8")
        compose.tap("night_sheriff_10")
        storedGame().let { g ->
            assertEquals(listOf(3, 5, 10).map { g.seat(it).id }, listOf(g.nightKillTargetId, g.nightDonCheckTargetId, g.nightSheriffCheckTargetId))
        }
        compose.tapText("Завершить ночь")
        // Ending the night gives the killed seat 3 its final speech.
        compose.onNodeWithTag("judge_phase").assertTextEquals("Последняя речь · №3 Феникс")
        assertEquals(storedGame().seat(3).id, storedGame().finalSpeechPlayerId)
    }

    @Test
    fun j16BestMoveSeatsAndTheProtocolNoteAreKeptFromTheFinalSpeech() {
        open(SportsMafiaPhase.ProtocolPhase)
        listOf(3, 5, 7).forEach { compose.tap("player_card_$it") }
        // Of seats 3, 5 and 7, removing the last digit leaves 3 and 5.
        compose.tapText("Удалить последнюю цифру")
        compose.onNodeWithText("Лучший ход: №3 / №5").assertExists()
        compose.tapText("Подтвердить и начать минуту")
        assertEquals(listOf(3, 5), storedGame().bestMoveSeatNumbers)
        assertEquals(60, compose.seconds("judge_timer"))
        compose.onNodeWithTag("judge_protocol_notes").performTextInput("Сильная речь")
        compose.tapText("Завершить последнюю речь")
        val game = storedGame()
        // The note is filed under seat 1, the final speaker in this game.
        assertEquals("Сильная речь", game.finalSpeechNotesByPlayerId?.get(game.seat(1).id))
        assertTrue(game.currentPhase != SportsMafiaPhase.ProtocolPhase)
    }

    @Test
    fun j16BeforeTheFinalSpeakersTimerStartsASeatTapOnlySelects() {
        open(storedGameIntent(AndroidJudgeGameFactory.trainingGame(SportsMafiaPhase.ProtocolPhase).copy(title = "Вечер игр", isFinalSpeechTimerStarted = false)))
        compose.tap("player_card_3")
        // Before the timer starts, the tap must not raise the unavailable-action notice.
        compose.onNodeWithText("Действие сейчас недоступно").assertDoesNotExist()
    }

    /** Robolectric freezes on a text field in a dialog under the project's w411dp-h891dp (robolectric#8460), so this runs on a smaller screen. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun j17StoppingDeclaresTheWinnerAndTheResultIsEdited() {
        open()
        // A 240 dp right swipe over 400 ms on the stop control opens the stop choices.
        compose.onNodeWithTag("JudgeStopTouchTarget").performScrollTo().performTouchInput {
            swipeRight(startX = centerX, endX = centerX + 240.dp.toPx(), durationMillis = 400)
        }
        compose.tap("judge_stop_civilians")
        compose.awaitText("Победа мирных")
        assertEquals(SportsMafiaWinningTeam.Civilians, storedGame().winningTeam)
        compose.tap(AndroidUiTags.judgeResultPositive(2))
        compose.tap(AndroidUiTags.judgeResultQuickPoint(true, 5))
        // A quick point of 0.5 shows with a decimal comma; cancelling returns it to 0,0.
        compose.onNodeWithTag(AndroidUiTags.judgeResultPositive(2)).assertTextEquals("+ 0,5  ✎")
        compose.tapText("Отменить")
        compose.onNodeWithTag(AndroidUiTags.judgeResultPositive(2)).assertTextEquals("+ 0,0  ✎")
        val vera = host.backend.store.players.values.single { it.nickname == "Вера" }
        compose.tap(AndroidUiTags.judgeResultEditPlayer(1))
        compose.onNodeWithTag("judge_result_name_field").performTextReplacement("Вер")
        // A partial name offers the registered player, whose pick links seat 1 to that user id.
        compose.tap(AndroidUiTags.judgeResultSuggestion(vera.id))
        compose.tap("judge_result_player_save")
        assertEquals("Вера" to vera.id, storedGame().seat(1).let { it.name to it.sourceUserId })
        compose.tapText("Показать") // the public rating
        compose.awaitText("очк.")
    }

    @Test
    fun j18ReturningToThePreviousPhaseRestoresTheGameAndItsTimer() {
        open(SportsMafiaPhase.Agreement)
        compose.advance(2_000)
        compose.tapText("Свободная посадка")
        compose.onNodeWithContentDescription("Вернуться к Договорка").performClick()
        compose.tapText("Вернуться и отменить текущую фазу")
        assertEquals(SportsMafiaPhase.Agreement, storedGame().currentPhase)
        // The restored Agreement timer reads 58, its value two seconds in, not a fresh 60.
        assertEquals(58, compose.seconds("judge_timer"))
    }

    @Test
    fun j19TheBroadcastPausesForATechnicalNightTogglesRolesAndShowsDelivery() {
        val game = open().let { storedGame() }
        compose.reveal(hasText("Эфир передан"))
        compose.tap("judge.broadcast.pause")
        // The pause is sent to the server as liveStatus "paused".
        compose.until { server[game.id]?.liveStatus == "paused" }
        compose.tap(foulPlus)
        compose.onNodeWithTag("judge_status").assertTextEquals("Техническая ночь: сначала возобновите игру.")
        // While paused, the foul tap is refused and the count stays at 0.
        assertEquals(0, storedGame().seat(1).fouls)
        compose.tap("judge.broadcast.roles")
        compose.onNodeWithContentDescription("Роли скрыты").assertExists()
        compose.tap("judge.broadcast.roles")
        // The second toggle shows the roles again, and the server records them visible.
        compose.until { server.getValue(game.id).rolesVisible }
        compose.tap("judge.broadcast.pause")
        compose.until { server.getValue(game.id).liveStatus == "live" }
    }

    @Test
    fun j20OutboxRetriesARefusedSaveThenSendsSnapshotBroadcastEventsAndDelete() {
        val game = eveningGame().copy(currentPhase = SportsMafiaPhase.DayDiscussion)
        // The server holds this id under another judge and refuses the save, which stays queued.
        synchronized(host.backend.store) { server[game.id] = Game(game.id, uid("account/maria"), JsonObject(emptyMap())) }
        val sync = AndroidJudgeSyncRuntime.create(app)
        // The game is queued for the server, where the same id is held by another judge.
        sync.schedule(game)
        compose.until { sync.hasError }
        // The refused save stays in the queue as one pending item.
        assertEquals(1, sync.pendingCount)
        synchronized(host.backend.store) { server.remove(game.id) }
        // Once the blocking record is gone, the queued save is retried and the server records the
        // game's start.
        compose.until { server[game.id]?.events?.any { it.s("eventType") == "game_started" } == true }
        // The server stores the game under the judge's account and the next evening.
        assertEquals(OWNER_ACCOUNT to uid("event/v-next"), server.getValue(game.id).let { it.ownerUserId to it.eventId })
        sync.patchLive(game.id, liveStatus = "paused")
        compose.until { server.getValue(game.id).liveStatus == "paused" }
        assertTrue(sync.discardGame(game.id))
        // The deletion is sent as well, and the queue ends empty.
        compose.until { server.getValue(game.id).deleted && sync.pendingCount == 0 }
        // Once another account signs in, nothing more is sent for the owner.
        signInAs("anna@club.example", "mafia-2024")
        // Signing in as another account stops syncing for the owner.
        assertFalse(sync.canSync)
    }

    @Test
    fun j21FinishedGameProtocolIsDownloadedAndShared() {
        // The first-night victim (seat 1) names seats 3 and 5 in the final speech, as in j16; the game then ends.
        val judge = open(SportsMafiaPhase.ProtocolPhase)
        listOf(3, 5).forEach { compose.tap("player_card_$it") }
        compose.tapText("Подтвердить и начать минуту")
        compose.tapText("Завершить последнюю речь")
        compose.onNodeWithTag("JudgeStopTouchTarget").performScrollTo().performTouchInput {
            swipeRight(startX = centerX, endX = centerX + 240.dp.toPx(), durationMillis = 400)
        }
        compose.tap("judge_stop_civilians")
        compose.tapText("Скачать протокол")
        @Suppress("DEPRECATION")
        val send = compose.started(judge).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals("app.velvilin.android.share", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // Exactly one file must be written to the cache's share folder.
        val protocol = File(app.cacheDir, "share").listFiles()!!.single().readText()
        assertTrue(protocol.contains("Протокол игры: Вечер игр"))
        // The seat-1 row of the protocol table must end with the ЛХ cell.
        assertTrue(protocol.lines().single { it.startsWith("<tr><td>1</td>") }.endsWith("<td>ЛХ</td></tr>"))
    }

    @Test
    fun j22LeavingAnUnfinishedGameDiscardsItButKeepsTheSeating() {
        val game = eveningGame()
        val judge = open(storedGameIntent(game))
        // The game must reach the server first, so that leaving has a record to delete.
        compose.until { server[game.id] != null }
        judge.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.until { server.getValue(game.id).deleted && judge.finishing() }
        assertTrue(games.loadGameSnapshots().none { it.id == game.id })
        // Leaving removes the game locally but puts its names back into a Setup draft.
        assertEquals(SportsMafiaPhase.Setup to game.players.map { it.name }, games.loadDraftSnapshot()!!.let { it.currentPhase to it.players.map { p -> p.name } })
    }

    @Test
    fun j23WeekDemoGameIsKeptInTheClubsDemoWorkspace() {
        val main = openWeekDemoLink()
        compose.tapText("Начать пробную игру")
        val demo = compose.started(main)
        val first = open(demo)
        compose.awaitText("Пробный судья · Velvet Mafia")
        val grant = demo.getStringExtra(AndroidJudgeModeActivity.EXTRA_WEEK_GRANT_ID)
        // Demo games are kept in a separate games file per grant, under week-demo in the app's
        // files.
        val local = AndroidSportsMafiaGameStore(app, File(app.filesDir, "week-demo/$grant/games.json")).loadGameSnapshots().single()
        compose.until { host.backend.store.demoGames[local.id]?.revision == 1 }
        assertEquals(grant, host.backend.store.demoGames.getValue(local.id).grantId)
        // The demo game touches neither the judge's own store nor the club's server games.
        assertTrue(games.loadGameSnapshots().isEmpty() && server[local.id] == null)
        // Leaving discards the untouched game; the server has completed it meanwhile, so its
        // deletion can never pass and leaves the queue: the next demo game is still saved.
        synchronized(host.backend.store) { host.backend.store.demoGames.getValue(local.id).completed = true }
        compose.tap("judge.header.back")
        compose.until { first.finishing() }
        open(demo)
        // Another demo game, with a new id, reaches revision 1 despite the stuck deletion.
        compose.until { host.backend.store.demoGames.values.any { it.id != local.id && it.revision == 1 } }
    }

    @Test
    fun j24HelpOpensTheFirstGameGuide() {
        val judge = openTraining()
        compose.tap("judge.header.help")
        compose.tapText("Открыть полную инструкцию")
        val browser = compose.started(judge)
        // The guide opens in a browser through ACTION_VIEW with JudgeHelpUrl.
        assertEquals(Intent.ACTION_VIEW to JudgeHelpUrl, browser.action to browser.data.toString())
    }
}
