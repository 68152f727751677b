/*
 * Runs the rating, club card, history, personal-stats and training jobs from a cold start against
 * the stub backend. Two more classes cover the history-import link, one signed in and one signed
 * out. These tests use an empty compose rule and start MainActivity themselves with launch(),
 * optionally passing a link as intent data, so each test chooses its entry point. The rule chain
 * still brings the stub host up before the sign-in, and the sign-in before the compose rule; the
 * signed-out class leaves the sign-in out. Screens are reached by tag with helpers that scroll
 * lazy lists, and outside activities are read back from Robolectric shadows.
 */
package app.velvilin.android

import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.aggregate
import app.velvilin.stubs.backend.played
import app.velvilin.stubs.backend.uid
import java.text.DecimalFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * These ids must equal the ones the stub backend seeds, because they are matched against its rows,
 * tags and import jobs.
 */
private const val VELVET = "b627f76b-0660-31fb-b4ca-305a3f395572"
private const val IMPORT_JOB = "93780a9e-727a-3665-8b7b-44df925db4b4"
/**
 * The link carries both the club and the job, so the import screen can open straight to this job.
 */
private const val IMPORT_LINK = "velvilin://history-import?clubId=$VELVET&jobId=$IMPORT_JOB"

/** Jobs D1-D6 and F1-F4, each from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ClubsAndTrainingJobsTest {
    private val host = StubHostRule()
    /**
     * This is kept as a field only so it can take its place in the chain below.
     */
    private val signedIn = SignedInRule("anna@club.example", "mafia-2024")
    /**
     * The empty rule launches no activity; each test calls launch() itself.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(signedIn).around(compose)

    /**
     * The club card is reached through the clubs leaderboard, the way a user would get there.
     */
    private fun openVelvetCard() {
        launch()
        compose.tap("tab_rating")
        compose.tap("rating_clubs")
        compose.tap("rating_row_club:$VELVET")
    }

    @Test
    fun d1StatsLinkOpensLeaderboardsAndSearchFilters() {
        launch("velvilin://stats")
        compose.awaitTag("rating_screen")
        compose.tap("rating_players")
        compose.awaitText("Анна")
        compose.tap("rating_clubs")
        compose.awaitTag("rating_row_club:$VELVET")
        // A query that matches another club must hide this club's row.
        compose.onNodeWithTag("rating_search").performTextInput("Нева")
        compose.awaitText("Нева Мафия")
        // This check runs immediately, so it relies on the awaitText above having already seen the
        // filtered list.
        compose.onNodeWithTag("rating_row_club:$VELVET").assertDoesNotExist()
    }

    @Test
    fun d2ClubCardShowsStatisticsEveningsHallAndInfluence() {
        openVelvetCard()
        compose.awaitTag("club-statistics-overview")
        compose.tap("club-statistics-section-Players")
        compose.awaitTag("club-statistics-players")
        compose.tap("club-statistics-section-Evenings")
        compose.awaitTag("club-statistics-evenings")
        compose.tap("club-statistics-section-Overview")
        compose.awaitTag("rating_club_influence")
        // "1. " is matched as a substring, so any first-ranked line satisfies it.
        compose.awaitText("1. ")
        compose.awaitText("Зал славы")
        compose.awaitText("Лучший шериф")
    }

    @Test
    fun d3ClubSportsShowsRatingAndTournaments() {
        openVelvetCard()
        compose.tap("club_sports_entry")
        compose.awaitTag("club_sports_rating_table")
        compose.awaitTag("club_sports_my_position")
        // Борис's rating (he lost some games) is explained as total points × wins ÷ games, with the backend's own figures.
        val boris = aggregate(host.backend.store.played().filter { it.clubId == VELVET }).single { it.playerId == uid("player/boris") }
        // The pattern "0.##" drops trailing zeros and keeps at most two decimals; for example,
        // 12.0 shows as 12 and 12.5 as 12.5.
        val n = DecimalFormat("0.##")
        compose.tap("club_sports_rating_row_${boris.playerId}")
        // The expected line is built from the same aggregate as the backend's, so only the layout
        // of the formula is fixed. For example, 9 points, 3 wins and 4 games give "9 × 3 побед ÷ 4
        // игр = 6.75".
        compose.awaitText("${n.format(boris.points)} × ${boris.wins} побед ÷ ${boris.games} игр = ${n.format(boris.points * boris.wins / boris.games)}")
        compose.tap("club_sports_section_tournaments")
        compose.awaitText("Кубок Бархата 2024")
    }

    @Test
    fun d4ClubHistoryOpensTournamentStandingsAndNominations() {
        openVelvetCard()
        compose.tap("rating_club_history_entry")
        compose.awaitTag("rating_club_history")
        // "По номинациям" puts the nominated first: Вера (Лучший дон) comes second, after Анна.
        compose.tap("history-tab-Players")
        // These nodes are found by text and tapped through SemanticsNodeInteraction.tap, which
        // runs the node's click action when it has one.
        compose.onNodeWithText("По позиции").tap()
        compose.onNodeWithText("По номинациям").tap()
        compose.awaitText("#2 · Вера")
        compose.tap("history-tab-Overview")
        compose.tap("history-tournament-mu-2741")
        compose.awaitTag("history-tournament-detail")
        compose.awaitText("Кубок Бархата 2024")
        compose.awaitText("Лучший дон")
    }

    @Test
    fun d5MeTabShowsMyGamesAndMyClubs() {
        launch()
        compose.tap("tab_rating")
        compose.awaitTag("rating_me_history")
        // Both texts are matched as substrings, so the number after "место" is not fixed.
        compose.awaitText("Velvet Mafia · победа")
        compose.awaitText("Velvet Mafia · 5 игр · место")
    }

    @Test
    fun f1TrainingOpensASectionAndReadsAnArticle() {
        launch()
        compose.tap("tab_training")
        compose.tap("training_section_basics")
        compose.tap("training_article_basics-phases")
        compose.awaitText("Игра идёт по кругу")
    }

    @Test
    fun f2GlossaryOpensATerm() {
        launch()
        compose.tap("tab_training")
        compose.tap("training_dictionary")
        compose.tap("training_term_term-lh")
        // The back button appears once the term is open; the next line then expects the other
        // terms' rows to be gone.
        compose.awaitTag("training_back")
        compose.onNodeWithTag("training_term_term-popil").assertDoesNotExist()
    }

    @Test
    fun f3MasterClassOpensItsVideo() {
        // The scenario returned by launch is kept so the test can reach the activity and its
        // shadow.
        val scenario = launch()
        compose.tap("tab_training")
        compose.tap("training_master")
        compose.tap("training_master_mc-sheriff")
        compose.tap("training_master_video")
        // The assertion runs inside onActivity, on the main thread, where the shadow's queue holds
        // the intent the video button started.
        scenario.onActivity { activity ->
            assertEquals("https://app.club.example/school/video/mc-sheriff", shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun f4TaskAnswersAreCheckedAndRemembered() {
        val scenario = launch()
        compose.tap("tab_training")
        compose.tap("training_tasks")
        compose.tap("training_task_task-fouls_1")
        compose.awaitText("Верно.")
        // recreate destroys and rebuilds the activity, so the answer shown afterwards must survive
        // the rebuild.
        scenario.recreate()
        compose.tap("tab_training")
        compose.tap("training_tasks")
        // The task's row tag has no answer suffix; waiting for it shows the task list has loaded
        // again.
        compose.awaitTag("training_task_task-fouls")
        compose.awaitText("Верно.")
    }
}

/** D6 needs a club owner: the history-import link, the MafiaUniverse log-in boundary, the import and its preview. */
@RunWith(RobolectricTestRunner::class)
class HistoryImportJobTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    /**
     * This signs in as the club owner, because the import needs a club owner.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("owner@club.example", "judge-2024")).around(compose)

    @Test
    fun d6ImportLinkLogsInToMafiaUniverseImportsAndOpensThePreview() {
        val scenario = launch(IMPORT_LINK)
        // The period text shows that the job named in the link was loaded.
        compose.awaitText("Период: 2024, 2025")
        // No MafiaUniverse cookie yet: the in-app log-in opens (no page loads under Robolectric).
        compose.onNodeWithTag("history-import.execute").performClick()
        compose.awaitTag("mu.login.webview")
        compose.onNodeWithTag("mu.login.close").performClick()
        // The cookie the log-in leaves in the WebView store is what the screen hands to the import.
        CookieManager.getInstance().setCookie("https://mafiauniverse.org/", ".AspNetCore.Identity=signed-in")
        // After the log-in closes, this waits for the execute button to return before pressing it
        // again.
        compose.awaitTag("history-import.execute")
        compose.onNodeWithTag("history-import.execute").performClick()
        compose.awaitText("Preview готов")
        compose.awaitText("Игр: 1 ·") // the one seeded game of the imported Осенняя лига 2025
        // The job's status in the store shows the import ran on the backend, not only on screen.
        assertEquals("preview_ready", host.backend.store.importJobs.getValue(IMPORT_JOB).status)
        compose.onNodeWithTag("history-import.preview").performClick()
        // The shadow is read inside onActivity on the main thread, and the local var carries the
        // result out of the lambda for the wait to test.
        compose.waitUntil(30_000) {
            var url: String? = null
            scenario.onActivity { url = shadowOf(it).peekNextStartedActivity()?.dataString }
            url != null
        }
        // Only the prefix up to the handoff parameter is checked, leaving its value open.
        scenario.onActivity { assertTrue(shadowOf(it).nextStartedActivity.dataString!!.startsWith("https://clubhub.example/club/?handoff=")) }
        compose.onNodeWithTag("history-import.close").performClick()
        // Closing the import returns the user to the profile screen.
        compose.awaitTag("profile_screen")
    }
}

/** D6 opened signed out: the import asks for VelviLin's sign-in on Profile and comes back after it. */
@RunWith(RobolectricTestRunner::class)
class HistoryImportSignedOutTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    /**
     * There is no sign-in rule here, so the app starts with no saved session.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun signingInFromTheImportLinkReturnsToTheImport() {
        launch(IMPORT_LINK)
        compose.awaitTag("history-import.signIn")
        compose.onNodeWithTag("history-import.signIn").performClick()
        compose.awaitTag("profile_auth_open")
        compose.onNodeWithTag("profile_auth_open").performClick()
        compose.onNodeWithTag("email_field").performTextInput("owner@club.example")
        compose.onNodeWithTag("password_field").performTextInput("judge-2024")
        compose.onNodeWithTag("sign_in").performClick()
        // The period text appears only once the sign-in has taken the app back to the job from the
        // link.
        compose.awaitText("Период: 2024, 2025")
    }
}
