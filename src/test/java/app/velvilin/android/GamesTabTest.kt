/*
 * Drives the games tab's jobs as a signed-in player through MainActivity under Robolectric:
 * browsing, the calendar, details, registering and cancelling, social confirmation, sharing and a
 * live broadcast. Each test starts the activity itself with start(), which keeps the scenario for
 * the closing rule and the activity for reading started intents from its shadow. Event and account
 * ids are made with uid from names, and the same ids are used to read the stub store, which is
 * always read under its lock. The broadcast test plays the judge through the app's own network
 * clients, then watches the viewer screen pick up what was posted.
 */
package app.velvilin.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import app.velvilin.android.game.AndroidJudgeLiveEvent
import app.velvilin.android.game.postAndroidJudgeLiveEvent
import app.velvilin.android.network.VelviLinApiClient
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.network.VelviLinGameBroadcast
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.testGame
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.uid
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The games tab's jobs (C1-C8), each from MainActivity against the backend replacement, as Анна. */
@RunWith(RobolectricTestRunner::class)
class GamesTabTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()
    /**
     * This is nullable because a test may fail before starting the app; the closing rule checks
     * for that.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * This is set inside onActivity when start() runs, so reading it before start() throws.
     */
    private lateinit var activity: MainActivity

    /**
     * Rules unwind from the inside, so the scenario is closed after the compose rule finishes and
     * before the sign-in and host rules tear down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024"))
        .around(object : ExternalResource() { override fun after() { scenario?.close() } }).around(compose)

    /**
     * These ids come from uid over seed names, the same ids the stub store is keyed by.
     */
    private val vNext = uid("event/v-next")
    private val vLater = uid("event/v-later")
    private val sNext = uid("event/s-next")
    private val anna = uid("account/anna")

    /**
     * getValue throws if the event is missing. The lock keeps reads consistent with the backend's
     * writes.
     */
    private fun event(id: String) = synchronized(host.backend.store) { host.backend.store.events.getValue(id) }

    /** Starts the app as the launcher or a link does, keeping its scenario and activity. */
    private fun start(link: String? = null) {
        // onActivity returns the scenario itself, so one call chain both keeps the scenario and
        // captures the activity.
        scenario = launch(link).onActivity { activity = it }
    }

    /**
     * This checks the current tree without waiting, so callers use it only after an await has
     * shown the list loaded.
     */
    private fun gone(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()

    private fun openGames() {
        start()
        compose.onNodeWithTag("tab_games").performClick()
        compose.awaitTag("games_event_$vNext")
    }

    /** Waits for the app to start an outside activity (a browser, the share sheet) and returns its intent. */
    private fun started(): Intent {
        // The wait uses peek, so the next line takes exactly the intent that was waited for.
        compose.waitUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun c1BrowseFiltersByCityLinkAndPickerAndShowsMyRegistrations() {
        // The city is percent-encoded in the query, as a link carries a non-Latin name.
        start("velvilin://games?city=%D0%A1%D0%B0%D0%BD%D0%BA%D1%82-%D0%9F%D0%B5%D1%82%D0%B5%D1%80%D0%B1%D1%83%D1%80%D0%B3")
        compose.awaitTag("games_event_$sNext")
        // The city filter from the link must hide the other city's evening.
        assertTrue(gone("games_event_$vNext"))
        compose.tap("games_cities")
        compose.tap("games_city_Москва")
        compose.awaitTag("games_event_$vNext")
        // The "mine" feed shows only the evenings this account is registered for, so the later
        // evening appears and the next one does not.
        compose.tap("games_feed_mine")
        compose.awaitTag("games_event_$vLater")
        assertTrue(gone("games_event_$vNext"))
    }

    @Test
    fun c2MonthCalendarShowsTheChosenDaysEvents() {
        openGames()
        compose.tap("games.calendar.open")
        compose.awaitTag("games_month_calendar")
        val nNext = event(uid("event/n-next"))
        // The day tag is the evening's ISO date in the system zone, for example 2025-03-14. The
        // evening is read from the store, so the test follows whatever date the seed gives it.
        compose.tap("games.calendar.day.${LocalDate.ofInstant(nNext.scheduledAt, ZoneId.systemDefault())}")
        compose.awaitTag("games_event_${nNext.id}")
        assertTrue(gone("games_event_$vNext"))
    }

    @Test
    fun c3EventLinkOpensDetailsWithZoomablePosterAndRoster() {
        start("velvilin://games?gameId=$vNext")
        compose.tap("games.details.poster")
        compose.tap("games.event.announcement.poster.zoom-in")
        // One zoom-in step shows the poster at 150%.
        compose.awaitText("150%")
        compose.tap("games.event.announcement.poster.close")
        compose.awaitText("Гость Тимур")
    }

    @Test
    fun c4RegisterForAnEvening() {
        openGames()
        compose.tap("games.registration.action.$vNext")
        compose.tap("games.registration.sheet.submit")
        compose.awaitTag("games.registration.success.title")
        // The store must now hold a registration that carries both this account's id and its
        // nickname.
        assertTrue(event(vNext).registrations.any { it.appUserId == anna && it.nickname == "Анна" })
    }

    @Test
    fun c4ProviderClubBooksThroughTheProviderSiteAndIsCheckedOnReturn() {
        // The process lifecycle (androidx.startup attaches it on a device, not under Robolectric):
        // away while the provider's site is open, started again on return.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // CREATED stands for the app being in the background while the provider's site is open.
        process.currentState = Lifecycle.State.CREATED
        try {
            start("velvilin://games?gameId=$sNext")
            compose.tap("games.registration.open")
            compose.tap("games.registration.sheet.submit")
            // Only the start of the handoff link is checked.
            assertTrue(started().dataString!!.startsWith("https://booking.club.example/neva/book?handoff="))
            compose.awaitTag("games.registration.provider-pending")
            // Nothing is registered while the user is still away on the provider's site.
            assertTrue(event(sNext).registrations.none { it.appUserId == anna })
            // Moving to STARTED is the return that makes the app check the booking.
            process.currentState = Lifecycle.State.STARTED
            // A source of "provider" shows the registration came through the provider's site, not
            // the app's own form.
            compose.waitUntil(30_000) { event(sNext).registrations.any { it.appUserId == anna && it.source == "provider" } }
        } finally {
            // Resetting in finally keeps a failed test from leaving the process lifecycle started.
            process.currentState = Lifecycle.State.CREATED
        }
    }

    @Test
    fun c5CancelMyRegistration() {
        openGames()
        compose.tap("games.registration.action.$vLater")
        compose.awaitText("Участие с ником Анна будет отменено")
        // Confirming the cancel must remove every registration this account holds for the later
        // evening.
        compose.tap("games.registration.cancel.confirm")
        compose.waitUntil(30_000) { event(vLater).registrations.none { it.appUserId == anna } }
    }

    @Test
    fun c6ConfirmASocialAccountOpensTheProvidersLink() {
        openGames()
        compose.tap("games_event_$vNext")
        compose.awaitText("Telegram")
        // A phone refuses network on the main thread: the lookup's connection is watched for the thread it runs on.
        val lookupThreads = CopyOnWriteArrayList<Thread>()
        // Only the path is matched; the hook runs for every connection the app opens inside the
        // block.
        onEachRequest({ if ("social-links" in it.path) lookupThreads += Thread.currentThread() }) {
            compose.onNodeWithText("Telegram").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(started().dataString!!.startsWith("https://t.me/velvilin_club_bot?start="))
        }
        // The lookup must have opened at least one connection, and none of them on the main
        // looper's thread.
        assertTrue(lookupThreads.isNotEmpty() && Looper.getMainLooper().thread !in lookupThreads)
    }

    @Test
    fun c7ShareAnEventAsAnImageCard() {
        openGames()
        compose.tap("games_event_$vNext")
        compose.tap("games_share")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share sheet wraps the actual send intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Comparing pairs checks the action and the MIME type in a single assertion.
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Вечер игр"))
        @Suppress("DEPRECATION") val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image URI is fixed by the share authority and the event id.
        assertEquals("content://app.velvilin.android.share/share/invite-$vNext-invite.png", image.toString())
    }

    @Test
    fun c8JudgesBroadcastIsListedStreamsAndKeepsViewerGuesses() {
        // The judge's side, through the app's own judge client: a game saved with a public broadcast.
        val judge = VelviLinAuthApi().signIn("owner@club.example", "judge-2024").getOrThrow().token
        val http = VelviLinHttp(tokenProvider = { judge })
        // A random id keeps each run's game distinct.
        val game = testGame(SportsMafiaPhase.DayDiscussion, dayNumber = 1).copy(id = UUID.randomUUID().toString(), title = "Стол 1")
        // Saving the snapshot with a broadcast tied to the next evening and the club is what makes
        // the game show up as a live broadcast.
        VelviLinApiClient(http).saveGameSnapshot(game, uid("account/owner"), VelviLinGameBroadcast(vNext, uid("club/velvet"), "live", false)).getOrThrow()
        // Each post is a speech_started event for one seat, carrying the text the viewer waits
        // for.
        fun post(seat: Int) = postAndroidJudgeLiveEvent(http, game.id, AndroidJudgeLiveEvent(
            UUID.randomUUID().toString(), "speech_started", "DayDiscussion", null, null, seat, "Говорит игрок $seat", null, false,
        )).getOrThrow()
        // This event is posted before the viewer opens, so it arrives with the first load of the
        // feed.
        post(1)
        start("velvilin://broadcast/${game.id}")
        compose.awaitText("Говорит игрок 1")
        post(2) // reaches the open feed through the stream
        compose.awaitText("Говорит игрок 2")
        compose.tap("games_live_tab_table")
        // The tag for seat 10 appears once the table view has rendered its seats.
        compose.awaitTag("games_live_seat_10")
        compose.tap("games_live_tab_viewer")
        compose.tap("viewer_seat_3")
        // Tapping a seat records a viewer guess, and the text awaited here is how the screen shows
        // it.
        compose.awaitText("1/3 ЛХ")
        compose.tap("games_live_back")
        // After going back, the broadcast is listed by its game id, and reopening it must show the
        // feed again.
        compose.tap("games_live_${game.id}")
        compose.awaitTag("games_live_feed")
    }
}
