/*
 * Tests release prompts, the rating request, push permission and token registration, push delivery
 * in the foreground and background, and the judge outbox, all with a signed-in account through
 * SignedInRule. Before launch, each test steers which prompt appears by changing the backend's
 * release record or the app's SharedPreferences. Firebase callbacks are simulated by building the
 * messaging service with Robolectric and calling onNewToken or onMessageReceived directly.
 * Backend-side effects are polled with waitUntil for up to 30 s, because they land after the UI
 * step that triggers them.
 */
package app.velvilin.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.game.AndroidJudgeSyncOutbox
import app.velvilin.android.game.writeJudgeJson
import app.velvilin.android.push.VelviLinFirebaseMessagingService
import app.velvilin.android.push.storeAndroidPushToken
import app.velvilin.android.release.AndroidRatingExperience
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.testGame
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.s
import app.velvilin.stubs.backend.uid
import app.velvilin.stubs.backend.with
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppExperienceTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    /**
     * Order matters: the host rule wraps the sign-in rule, and both wrap the Compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024")).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each waitUntil poll reads the account's current tokens and delivery ids.
     */
    private val anna get() = host.backend.store.accounts.values.first { it.email == "anna@club.example" }

    private fun startedFrom(scenario: ActivityScenario<MainActivity>): Intent {
        var started: Intent? = null
        // Pops the next started intent; calling this twice for one start leaves null and fails on
        // !!.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        return started!!
    }

    /**
     * Searches the unmerged tree, so tags inside merged nodes still count. This is also true
     * before anything has rendered, which is why it is used only after a wait.
     */
    private fun absent(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

    /**
     * A data-only message: titles, bodies and deep links travel as data keys, not as a
     * notification payload.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("velvilin@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun i1SoftUpdateOffersLaterAndOpensTheStore() {
        // Advertising a newer version while minimumVersion is left as is gives a dismissible
        // prompt.
        host.backend.store.release = host.backend.store.release.with("version" to "0.4.0")
        val scenario = launch()
        compose.waitForTag("release.dialog")
        compose.waitForText("Доступно обновление")
        compose.onNodeWithTag("release.dismiss").assertExists()
        compose.onNodeWithTag("release.update").performClick()
        assertEquals("https://downloads.example/android/", startedFrom(scenario).dataString)
    }

    @Test
    fun i1ForceUpdateCannotBeDismissedAndWhatsNewFollowsAnUpgrade() {
        host.backend.store.release = host.backend.store.release.with("minimumVersion" to "0.4.0")
        val forced = launch()
        compose.waitForText("Нужно обновить приложение")
        assertTrue(absent("release.dismiss"))
        // Closes the first activity so the second launch starts fresh and re-reads the release
        // record.
        forced.close()

        host.backend.store.release = host.backend.store.release.with("minimumVersion" to "0.3.0")
        // commit writes synchronously, so the launch below reads the older installed version and
        // treats the run as an upgrade. Dismissing then stores the presented release, and the last
        // assert checks it.
        context.getSharedPreferences("velvilin-release", Context.MODE_PRIVATE).edit().putString("installed-version", "0.3.21").commit()
        launch()
        compose.waitForText("Что нового")
        compose.onNodeWithTag("release.dismiss").performClick()
        compose.waitUntil(30_000) { absent("release.dialog") }
        assertEquals("android-0.3.22", context.getSharedPreferences("velvilin-release", Context.MODE_PRIVATE).getString("last-presented-release-direct", null))
    }

    @Test
    fun i1DebugScenarioExtraShowsItsPrompt() {
        // The debug extra alone brings up the forced prompt, with the backend release record left
        // as seeded.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("velvilin.debug.scenario", "force"))
        compose.waitForText("Нужно обновить приложение")
    }

    @Test
    fun i2SuccessfulRegistrationAsksForARating() {
        val day = 24L * 60 * 60 * 1000
        context.getSharedPreferences("velvilin-rating", Context.MODE_PRIVATE).edit()
            .putLong("first-launch-at", System.currentTimeMillis() - 8 * day).putInt("session-count", 2).commit()
        val event = uid("event/v-next")
        // The deep link opens the event directly, skipping navigation to it.
        launch("velvilin://games?gameId=$event")
        compose.waitForTag("games.registration.open")
        compose.onNodeWithTag("games.registration.open").performClick()
        compose.waitForTag("games.registration.sheet.submit")
        compose.onNodeWithTag("games.registration.sheet.submit").performClick()
        compose.waitForTag("rating.dialog")
        assertTrue(host.backend.store.events.getValue(event).registrations.any { it.appUserId == anna.id })
        compose.onNodeWithTag("rating.like").performClick()
        compose.waitUntil(30_000) { absent("rating.dialog") }
    }

    @Test
    fun i2RatingWaitsForAWeekThreeSessionsAndTheCooldown() {
        val day = 24L * 60 * 60 * 1000
        var now = 1_000 * day
        // Each call builds a fresh instance over the same preferences with the shared clock,
        // records one positive moment and answers only when asked.
        fun asked(releaseShown: Boolean = false) = AndroidRatingExperience(context) { now }.run {
            recordPositiveMoment(releaseShown)
            questionPresented.value.also { if (it) complete(true) }
        }
        // Day 0 is within the first week: refused.
        assertEquals(false, asked())
        now += 8 * day
        // Eight days on, the second call is still refused and the third asks; complete(true)
        // records that answer.
        assertEquals(listOf(false, true), listOf(asked(), asked()))
        now += 119 * day
        // 119 days after that answer, still refused.
        assertEquals(false, asked())
        now += 2 * day
        // At 121 days, a moment shown alongside a release prompt is refused, and the next plain
        // moment asks.
        assertEquals(listOf(false, true), listOf(asked(releaseShown = true), asked()))
    }

    @Test
    fun i3PermissionPromptAsksTheSystemAndRegistersTheToken() {
        // With notifications off, the app shows its own permission prompt; the token is stored
        // beforehand so the grant can register it.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        storeAndroidPushToken(context, "fcm-token-anna")
        val scenario = launch()
        compose.waitForTag("push.permission")
        compose.onNodeWithTag("push.permission.enable").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // After the grant, the stored token must reach the backend marked authorized.
        compose.waitUntil(30_000) { anna.pushTokens.any { it.s("token") == "fcm-token-anna" && it.s("authorizationStatus") == "authorized" } }
        assertTrue(absent("push.permission"))
    }

    @Test
    fun i4NewTokenIsRegisteredForTheStoredSession() {
        // Granting first makes the token register as authorized.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(VelviLinFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-new")
        compose.waitUntil(30_000) { anna.pushTokens.any { it.s("token") == "fcm-token-new" } }
        // single() fails if more than one token was registered for the account.
        val registered = anna.pushTokens.single()
        assertEquals("android" to "authorized", registered.s("platform") to registered.s("authorizationStatus"))
        // Only the hash's length is checked, not its value.
        assertEquals(64, registered.s("installationIdHash")?.length)
    }

    @Test
    fun i4SignOutRemovesThisDevicesToken() {
        storeAndroidPushToken(context, "fcm-token-anna")
        launch()
        // Waits for the token to be registered so that its removal on sign-out is a real change.
        compose.waitUntil(30_000) { anna.pushTokens.isNotEmpty() }
        compose.onNodeWithTag("tab_profile").performClick()
        compose.waitForTag("profile_account")
        // Scrolls the node into view, then fires its click action through semantics rather than a
        // touch.
        compose.onNodeWithTag("profile_account").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForTag("sign_out")
        compose.onNodeWithTag("sign_out").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { anna.pushTokens.isEmpty() }
    }

    @Test
    fun i5ForegroundPushShowsABannerThatOpensItsLink() {
        // On a device androidx.startup's provider attaches ProcessLifecycleOwner (the service's
        // foreground check); Robolectric does not create manifest providers.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val scenario = launch()
        compose.waitForTag("tab_home")
        Robolectric.buildService(VelviLinFirebaseMessagingService::class.java).create().get().onMessageReceived(
            message("title" to "Эфир", "body" to "Стол 1 начал игру", "deeplink" to "velvilin://profile", "notificationDeliveryId" to "delivery-1"),
        )
        compose.waitForTag("push.banner")
        compose.onNodeWithTag("push.banner").performClick()
        compose.waitForTag("profile_hero")
        // The banner tap must also report the delivery id as opened.
        compose.waitUntil(30_000) { "delivery-1" in anna.openedDeliveries }
        scenario.close()
        // Lets main-looper work queued in the next second run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun i5BackgroundPushPostsANotificationWhoseTapIsTracked() {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        Robolectric.buildService(VelviLinFirebaseMessagingService::class.java).create().get().onMessageReceived(
            message("body" to "Вечер перенесён", "deeplink" to "velvilin://profile", "notificationDeliveryId" to "delivery-2", "notificationType" to "critical"),
        )
        // single() requires exactly one notification. The critical type selects the important
        // channel, and with no title in the data, the title shown is the app's name.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("velvilin_important" to "VelviLin", posted.channelId to shadowOf(posted).contentTitle)
        // Starts the activity from the pending intent's saved intent, as a tap on the notification
        // would.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.waitForTag("profile_hero")
        compose.waitUntil(30_000) { "delivery-2" in anna.openedDeliveries }
    }

    @Test
    fun i7JudgeOutboxLeftFromAnEarlierRunIsSentOnStart() {
        val outbox = File(context.filesDir, "judge-sync-outbox.json")
        // Writes the outbox file before launch, as an earlier run would have left it.
        AndroidJudgeSyncOutbox(write = { outbox.writeJudgeJson(it) }).enqueue(anna.id, testGame(SportsMafiaPhase.DayDiscussion, 1).copy(id = "outbox-game"))
        launch()
        // Sent on start: the game appears in the store owned by the signed-in account.
        compose.waitUntil(30_000) { host.backend.store.games["outbox-game"]?.ownerUserId == anna.id }
    }
}
