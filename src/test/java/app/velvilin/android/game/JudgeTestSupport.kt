package app.velvilin.android.game

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.has
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.reveal
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.stubs.backend.uid
import java.time.Duration
import org.robolectric.Shadows.shadowOf

val VELVET: String = uid("club/velvet")
val OWNER_ACCOUNT: String = uid("account/owner")

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Stores another account's session, as a sign-in elsewhere in the app would. */
fun signInAs(email: String, password: String) {
    val auth = VelviLinAuthApi()
    val signedIn = auth.signIn(email, password).getOrThrow()
    AndroidSessionStore(app).save(auth.fetchMe(signedIn.token).getOrDefault(signedIn))
}

/** As AndroidJudgeSetupActivity.launchGame opens a game it has stored. */
fun storedGameIntent(game: SportsMafiaGameSnapshot): Intent {
    AndroidSportsMafiaGameStore(app).saveGameSnapshot(game)
    return Intent(app, AndroidJudgeModeActivity::class.java)
        .putExtra(AndroidJudgeSetupActivity.EXTRA_GAME_ID, game.id)
        .putExtra(AndroidJudgeSetupActivity.EXTRA_DEBUG_LOCAL, false)
}

/** The game as the judge screen last saved it. */
fun storedGame(): SportsMafiaGameSnapshot = AndroidSportsMafiaGameStore(app).loadGameSnapshots().first()

fun SportsMafiaGameSnapshot.seat(n: Int) = players.single { it.seatNumber == n }

/** Taps a node once it is there, scrolled to the middle of its list, clear of the floating tab bar and the stop bar. */
fun ComposeTestRule.tap(matcher: SemanticsMatcher) {
    reveal(matcher)
    val unmerged = !has(matcher, false)
    val node = onNode(matcher, unmerged)
    runCatching { node.performScrollTo() }
    runCatching {
        val list = onNode(hasScrollAction() and hasAnyDescendant(matcher), unmerged)
        val dy = node.fetchSemanticsNode().boundsInRoot.center.y - list.fetchSemanticsNode().boundsInRoot.center.y
        if (dy > 0) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
    }
    node.performClick()
}

fun ComposeTestRule.tap(tag: String) = tap(hasTestTag(tag))

fun ComposeTestRule.tapText(text: String) = tap(hasText(text) and hasClickAction())

/** A clickable number inside the centre panel (nomination grid, night kill row). */
fun ComposeTestRule.tapPanelNumber(number: Int) =
    onAllNodes(hasText("$number") and hasClickAction() and hasAnyAncestor(hasTestTag("judge_control_panel")))[0].performClick()

/** Seconds a timer readout announces ("Осталось N секунд"). */
fun ComposeTestRule.seconds(tag: String): Int =
    onNodeWithTag(tag, useUnmergedTree = true).onChildAt(0).fetchSemanticsNode()
        .config[SemanticsProperties.ContentDescription].single().filter(Char::isDigit).toInt()

/** Lets [ms] of device time pass on the main looper (timers, delayed posts). */
fun ComposeTestRule.advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    waitForIdle()
}

/** The activity this screen starts next (browsers, share sheets and other screens are recorded, not opened), waited for up to 10 s. */
fun <A : Activity> ComposeTestRule.started(scenario: ActivityScenario<A>): Intent {
    var started: Intent? = null
    until { scenario.onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
    return started!!
}

/** Whether the screen has closed (or is closing). */
fun <A : Activity> ActivityScenario<A>.finishing(): Boolean {
    var finishing = state == Lifecycle.State.DESTROYED
    if (!finishing) onActivity { finishing = it.isFinishing }
    return finishing
}

/** Waits (10 s) for network threads and the main looper's delayed work (sync timers, retries) until [condition] holds. */
fun ComposeTestRule.until(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition not met in 10 s" }
        Thread.sleep(20)
        advance(200)
    }
}
