/*
 * Drives account flows end to end through MainActivity under Robolectric and checks each outcome
 * in three places: on screen through tagged Compose nodes, in the backend store reached through
 * the host rule, and in the session saved on the device. Tests that need a signed-in user call
 * signIn before launch, so the app starts from a stored session. VK flows take the authorize page
 * from the intent the activity started and deliver the redirect back as a new intent. Writes to
 * the store from the test thread hold the store's lock.
 */
package app.velvilin.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.android.session.loadGuestPlayerSelection
import app.velvilin.android.session.saveOnboardingDone
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.Account
import app.velvilin.stubs.backend.s
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs A1, A3, A4 and A6-A11, each from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Gives access to the backend store; it is the outer rule, so it is set up before the Compose
     * rule and torn down after it.
     */
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    /**
     * With RuleChain, the host rule's before-step runs ahead of the Compose rule's, and its
     * after-step runs after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * These are getters, so each use re-reads the application context and the current backend
     * store.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = host.backend.store
    /**
     * Exact, case-sensitive match on e-mail; if no account matches, first throws
     * NoSuchElementException and the test fails at once.
     */
    private fun account(email: String) = store.accounts.values.first { it.email == email }

    /** Leaves [account] signed in as a finished sign-in does (its session as [edit] makes it). */
    private fun signIn(account: Account, edit: (AndroidSession) -> AndroidSession = { it }) {
        // Takes the same store lock that openAccountThatAsksForRecovery uses when it adds an
        // account.
        val token = synchronized(store) { store.newSession(account) }
        // The session is the server's answer for the new token, and getOrThrow fails the test if
        // that request fails. edit runs before saving, so a test can plant stale fields; a7 plants
        // an old nickname this way.
        AndroidSessionStore(context).save(edit(VelviLinAuthApi().fetchMe(token).getOrThrow()))
        // Marks onboarding as done, which is why signed-in tests go straight to the tabs without
        // onboarding_skip.
        saveOnboardingDone(context)
    }

    /** The running app's session, as the runtime MainActivity made holds it, once the start's refresh has enriched it. */
    private fun enrichedSession(scenario: ActivityScenario<MainActivity>): AndroidSession {
        var session: AndroidSession? = null
        // Reads the activity's runtime field by reflection; a renamed field makes getDeclaredField
        // throw, and isAccessible lets the test read it even when it is not public.
        val runtime = MainActivity::class.java.getDeclaredField("runtime").apply { isAccessible = true }
        // Polls for up to 30 s, reading session.value on the main thread through onActivity. The
        // loop ends only once the session has enrichmentLoaded, so the !! below never sees null;
        // otherwise waitUntil throws.
        compose.waitUntil(30_000) {
            scenario.onActivity { session = (runtime.get(it) as AndroidAppRuntime).session.value }
            session?.enrichmentLoaded == true
        }
        return session!!
    }

    /** The page the app opened in the browser. */
    private fun browserPage(scenario: ActivityScenario<MainActivity>): Uri {
        var started: Intent? = null
        // nextStartedActivity pops one intent from Robolectric's queue, so a second call with no
        // new start returns null and the !! below fails.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        return started!!.data!!
    }

    /** The browser's way back: VK ID redirects to the app's scheme with a code, a device id and the state it was sent. */
    private fun returnFromVk(scenario: ActivityScenario<MainActivity>, authorize: Uri, deviceId: String, state: String? = null) {
        // Builds the redirect from the redirect_uri the app sent. When state is null, it echoes
        // the authorize page's own state; a non-null state stands for a mismatched reply.
        val redirect = Uri.parse(authorize.getQueryParameter("redirect_uri")).buildUpon()
            .appendQueryParameter("code", "vk-code").appendQueryParameter("device_id", deviceId)
            .appendQueryParameter("state", state ?: authorize.getQueryParameter("state")).build()
        // Delivered through onNewIntent, as when the browser returns to the running activity, not
        // as a fresh launch.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, redirect)) }
    }

    @Test
    fun a1OnboardingHelpAndFindMyProfileKeepThePickedGuest() {
        val scenario = launch()
        compose.tap("onboarding_help")
        // The help button has to open the browser at the first-launch help page, before onboarding
        // goes on.
        assertEquals("/help/start/first-launch/", browserPage(scenario).path)
        compose.tap("onboarding_find")
        compose.type("onboarding_query", "Бор")
        // !! fails fast if the seeded data lacks the player.
        val boris = store.playerByName("Борис")!!
        compose.tap("onboarding_player_${boris.id}")
        compose.awaitTag("tab_home")
        compose.awaitText("Борис")
        // The guest pick must also be stored on the device, not only shown on home.
        assertEquals(boris.id, loadGuestPlayerSelection(context)?.playerId)
    }

    @Test
    fun a3SignUpCreatesTheAccountAndAsksForTheProfile() {
        launch()
        compose.tap("onboarding_skip")
        compose.tap("tab_profile")
        compose.tap("profile_auth_open")
        compose.type("email_field", "new@club.example")
        compose.type("password_field", "secret-1")
        compose.type("sign_up_nickname", "Новичок")
        compose.tap("sign_up")
        compose.awaitTag("profile_setup")
        assertEquals("Новичок", account("new@club.example").nickname)
        // Sign-up also saves the session on the device, not only the account on the backend.
        assertEquals("new@club.example", AndroidSessionStore(context).load()?.email)
    }

    @Test
    fun a4VkSignInOpensVkIdAndTheRedirectSignsIn() {
        val scenario = launch()
        compose.tap("onboarding_skip")
        compose.tap("tab_profile")
        compose.tap("vk_sign_in")
        val authorize = browserPage(scenario)
        // The forged state has to be ignored: only the second return, echoing the real state, may
        // sign in. The single() below proves no account came from the forged one.
        returnFromVk(scenario, authorize, "vk-forged", state = "forged-state") // not the state the app sent: ignored
        returnFromVk(scenario, authorize, "vk-device-1")
        // One assert over host+path, response_type, redirect_uri and the PKCE
        // code_challenge_method of the page the app opened.
        assertEquals(listOf("id.vk.ru/authorize", "code", "vkYOUR_VK_CLIENT_ID://vk.ru/blank.html", "S256"), listOf(authorize.host + authorize.path) +
            listOf("response_type", "redirect_uri", "code_challenge_method").map(authorize::getQueryParameter))
        compose.awaitTag("profile_setup") // a new VK account has no player yet
        // single() fails unless exactly one account got a VK key.
        val vk = store.accounts.values.single { it.vkKey != null }
        // Pairs let one assert check both that the device id became the VK key and that the stored
        // session belongs to that account.
        assertEquals("vk-device-1" to vk.id, vk.vkKey to AndroidSessionStore(context).load()?.userId)
    }

    @Test
    fun a6GuestHomeShowsClubsAndASignInHintThatOpensProfile() {
        launch()
        compose.tap("onboarding_skip")
        compose.awaitText("Клубы VelviLin")
        compose.awaitText("Velvet Mafia")
        compose.tap("home_open_profile")
        compose.awaitTag("profile_guest")
    }

    @Test
    fun a7StartRefreshesTheStoredSessionAndLoadsTheEnrichment() {
        // The planted nickname must be replaced by the server's, both in the running session and
        // on disk.
        signIn(account("anna@club.example")) { it.copy(nickname = "Старый ник") }
        val session = enrichedSession(launch())
        assertEquals("Анна", session.nickname)
        assertTrue(session.achievementProgress.isNotEmpty())
        assertEquals("Анна", AndroidSessionStore(context).load()?.nickname)
    }

    @Test
    fun a8ProfileSetupSavesTheNicknameLinksAGomafiaProfileAndOpensTheTabs() {
        val dev = account("android-dev@devlogin.example")
        signIn(dev)
        val scenario = launch()
        // Without this wait, a nickname typed now could be wiped when the refreshed session resets
        // the field.
        enrichedSession(scenario) // the start's refresh hands the setup a new session, which resets its field
        compose.type("profile_setup_nickname", "Дев")
        compose.tap("profile_setup_save")
        compose.awaitTag("profile_setup_external")
        // A rotation on the external step while the restarted app's refresh of the session is still on its way.
        val refresh = CountDownLatch(1)
        // The hook blocks each /v1/me/bootstrap request for up to 60 s until the latch opens. The
        // recreated activity's refresh therefore stays pending while the external step is
        // finished. finally releases any blocked request even when a step fails.
        onEachRequest({ if (it.path == "/v1/me/bootstrap") refresh.await(60, TimeUnit.SECONDS) }) {
            try {
                scenario.recreate()
                compose.type("profile_setup_external", "Бор")
                // The tag carries the source and external id that the last assert checks on the
                // account.
                compose.tap("profile_setup_suggestion_gomafia:gm-11873")
                compose.tap("profile_setup_finish")
                compose.awaitTag("tab_home")
                compose.awaitText("Твои результаты появятся здесь")
            } finally {
                refresh.countDown()
            }
        }
        assertEquals("Дев", store.player(dev.playerId)?.nickname)
        // single() also proves that exactly one external profile was linked.
        assertEquals("gm-11873", dev.externalProfiles.single().s("externalId"))
    }

    @Test
    fun a9SignOutEndsTheSessionForGood() {
        signIn(account("anna@club.example"))
        launch()
        compose.tap("tab_profile")
        compose.tap("profile_account")
        compose.tap("sign_out")
        compose.awaitTag("profile_guest")
        // After sign-out, nothing is left in the session store.
        assertNull(AndroidSessionStore(context).load())
    }

    @Test
    fun a10RecoveryPasswordUnblocksSignOut() {
        val vk = openAccountThatAsksForRecovery()
        compose.type("profile_recovery_password", "recovery-1")
        compose.type("profile_recovery_confirm", "recovery-1")
        compose.tap("profile_recovery_save")
        // Waits until the backend holds the new password, since until then sign-out would still be
        // blocked.
        compose.waitUntil(30_000) { vk.password == "recovery-1" }
        compose.tap("sign_out")
        compose.awaitTag("profile_guest")
    }

    @Test
    fun a10AnAccountStillAskingForRecoveryIsDeletedAndSignedOut() {
        val vk = openAccountThatAsksForRecovery()
        compose.tap("profile_delete_button")
        compose.tap("profile_delete_confirm")
        compose.awaitTag("profile_guest")
        // Deletion removes the account from the store itself, not just the device session.
        assertTrue(vk.id !in store.accounts)
    }

    /** A VK account with a known e-mail and no password yet (the backend asks for recovery credentials), its sign-out blocked. */
    private fun openAccountThatAsksForRecovery(): Account {
        // Adds "vk" to methods so the account counts as VK-signed, then inserts it under the store
        // lock.
        val vk = Account("vk-vera", "vera@club.example", null, "Вера", "", store.playerByName("Вера")!!.id).also { it.methods += "vk" }
        synchronized(store) { store.accounts[vk.id] = vk }
        signIn(vk)
        launch()
        compose.tap("tab_profile")
        compose.tap("profile_account")
        compose.tap("sign_out")
        // Returns with the blocking prompt on screen, where both a10 tests continue.
        compose.awaitText("Сначала сохрани пароль")
        return vk
    }

    @Test
    fun a11VkLoginIsProvedPreviewedAndLinkedToTheAccount() {
        val anna = account("anna@club.example")
        signIn(anna)
        val scenario = launch()
        compose.tap("tab_profile")
        compose.tap("profile_login_methods_open")
        // Before linking, only e-mail is listed as connected.
        compose.awaitText("Подключено: Почта")
        compose.tap("profile_login_vk")
        returnFromVk(scenario, browserPage(scenario), "vk-anna")
        compose.tap("profile_login_confirm")
        compose.awaitText("Способы входа связаны")
        compose.awaitText("Подключено: Почта, VK")
        assertEquals("vk-anna", anna.vkKey)
        // Linking must attach the key to the existing account and not create a second account with
        // it.
        assertEquals(1, store.accounts.values.count { it.vkKey == "vk-anna" })
    }
}
