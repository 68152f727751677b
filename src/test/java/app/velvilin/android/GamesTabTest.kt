package app.velvilin.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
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
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024"))
        .around(object : ExternalResource() { override fun after() { scenario?.close() } }).around(compose)

    private val vNext = uid("event/v-next")
    private val vLater = uid("event/v-later")
    private val sNext = uid("event/s-next")
    private val anna = uid("account/anna")

    private fun event(id: String) = synchronized(host.backend.store) { host.backend.store.events.getValue(id) }

    /** Starts the app as the launcher or a link does. */
    private fun launch(link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setData(link?.let(Uri::parse))
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /** Waits until a node matches, else scrolls the lazy lists to it (they compose only what is in view). */
    private fun reveal(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    private fun see(tag: String) = reveal(hasTestTag(tag))

    private fun seeText(text: String) = reveal(hasText(text, substring = true))

    /** Clicks through the node's own click action: the floating tab bar may cover a scrolled-to node. */
    private fun tap(tag: String) {
        see(tag)
        val node = compose.onNodeWithTag(tag, useUnmergedTree = true)
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun gone(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()

    private fun openGames() {
        launch()
        compose.onNodeWithTag("tab_games").performClick()
        see("games_event_$vNext")
    }

    /** Waits for the app to start an outside activity (a browser, the share sheet) and returns its intent. */
    private fun started(): Intent {
        compose.waitUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun c1BrowseFiltersByCityLinkAndPickerAndShowsMyRegistrations() {
        launch("velvilin://games?city=%D0%A1%D0%B0%D0%BD%D0%BA%D1%82-%D0%9F%D0%B5%D1%82%D0%B5%D1%80%D0%B1%D1%83%D1%80%D0%B3")
        see("games_event_$sNext")
        assertTrue(gone("games_event_$vNext"))
        tap("games_cities")
        tap("games_city_Москва")
        see("games_event_$vNext")
        tap("games_feed_mine")
        see("games_event_$vLater")
        assertTrue(gone("games_event_$vNext"))
    }

    @Test
    fun c2MonthCalendarShowsTheChosenDaysEvents() {
        openGames()
        tap("games.calendar.open")
        see("games_month_calendar")
        val nNext = event(uid("event/n-next"))
        tap("games.calendar.day.${LocalDate.ofInstant(nNext.scheduledAt, ZoneId.systemDefault())}")
        see("games_event_${nNext.id}")
        assertTrue(gone("games_event_$vNext"))
    }

    @Test
    fun c3EventLinkOpensDetailsWithZoomablePosterAndRoster() {
        launch("velvilin://games?gameId=$vNext")
        tap("games.details.poster")
        tap("games.event.announcement.poster.zoom-in")
        seeText("150%")
        tap("games.event.announcement.poster.close")
        seeText("Гость Тимур")
    }

    @Test
    fun c4RegisterForAnEvening() {
        openGames()
        tap("games.registration.action.$vNext")
        tap("games.registration.sheet.submit")
        see("games.registration.success.title")
        assertTrue(event(vNext).registrations.any { it.appUserId == anna && it.nickname == "Анна" })
    }

    @Test
    fun c4ProviderClubBooksThroughTheProviderSiteAndIsCheckedOnReturn() {
        // The process lifecycle (androidx.startup attaches it on a device, not under Robolectric):
        // away while the provider's site is open, started again on return.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.CREATED
        try {
            launch("velvilin://games?gameId=$sNext")
            tap("games.registration.open")
            tap("games.registration.sheet.submit")
            assertTrue(started().dataString!!.startsWith("https://booking.club.example/neva/book?handoff="))
            see("games.registration.provider-pending")
            assertTrue(event(sNext).registrations.none { it.appUserId == anna })
            process.currentState = Lifecycle.State.STARTED
            compose.waitUntil(30_000) { event(sNext).registrations.any { it.appUserId == anna && it.source == "provider" } }
        } finally {
            process.currentState = Lifecycle.State.CREATED
        }
    }

    @Test
    fun c5CancelMyRegistration() {
        openGames()
        tap("games.registration.action.$vLater")
        seeText("Участие с ником Анна будет отменено")
        tap("games.registration.cancel.confirm")
        compose.waitUntil(30_000) { event(vLater).registrations.none { it.appUserId == anna } }
    }

    @Test
    fun c6ConfirmASocialAccountOpensTheProvidersLink() {
        openGames()
        tap("games_event_$vNext")
        seeText("Telegram")
        // A phone refuses network on the main thread: the lookup's connection is watched for the thread it runs on.
        val lookupThreads = CopyOnWriteArrayList<Thread>()
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = proxies.select(uri).also { if ("social-links" in uri.path) lookupThreads += Thread.currentThread() }
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = proxies.connectFailed(uri, address, error)
        })
        try {
            compose.onNodeWithText("Telegram").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(started().dataString!!.startsWith("https://t.me/velvilin_club_bot?start="))
        } finally {
            ProxySelector.setDefault(proxies)
        }
        assertTrue(lookupThreads.isNotEmpty() && Looper.getMainLooper().thread !in lookupThreads)
    }

    @Test
    fun c7ShareAnEventAsAnImageCard() {
        openGames()
        tap("games_event_$vNext")
        tap("games_share")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Вечер игр"))
        @Suppress("DEPRECATION") val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://app.velvilin.android.share/share/invite-$vNext-invite.png", image.toString())
    }

    @Test
    fun c8JudgesBroadcastIsListedStreamsAndKeepsViewerGuesses() {
        // The judge's side, through the app's own judge client: a game saved with a public broadcast.
        val judge = VelviLinAuthApi().signIn("owner@club.example", "judge-2024").getOrThrow().token
        val http = VelviLinHttp(tokenProvider = { judge })
        val game = testGame(SportsMafiaPhase.DayDiscussion, dayNumber = 1).copy(id = UUID.randomUUID().toString(), title = "Стол 1")
        VelviLinApiClient(http).saveGameSnapshot(game, uid("account/owner"), VelviLinGameBroadcast(vNext, uid("club/velvet"), "live", false)).getOrThrow()
        fun post(seat: Int) = postAndroidJudgeLiveEvent(http, game.id, AndroidJudgeLiveEvent(
            UUID.randomUUID().toString(), "speech_started", "DayDiscussion", null, null, seat, "Говорит игрок $seat", null, false,
        )).getOrThrow()
        post(1)
        launch("velvilin://broadcast/${game.id}")
        seeText("Говорит игрок 1")
        post(2) // reaches the open feed through the stream
        seeText("Говорит игрок 2")
        tap("games_live_tab_table")
        see("games_live_seat_10")
        tap("games_live_tab_viewer")
        tap("viewer_seat_3")
        seeText("1/3 ЛХ")
        tap("games_live_back")
        tap("games_live_${game.id}")
        see("games_live_feed")
    }
}
