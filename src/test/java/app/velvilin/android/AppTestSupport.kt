package app.velvilin.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.android.session.saveOnboardingDone
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.junit.rules.ExternalResource

/** Signs in against the backend replacement before MainActivity starts, as a finished sign-in leaves the app. */
class SignedInRule(private val email: String, private val password: String) : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val auth = VelviLinAuthApi()
        val signedIn = auth.signIn(email, password).getOrThrow()
        AndroidSessionStore(context).save(auth.fetchMe(signedIn.token).getOrDefault(signedIn))
        saveOnboardingDone(context)
    }
}

/** Runs [block] while [onRequest] sees each connection the app opens (through the default ProxySelector), on the thread that opens it: to watch or hold a request. */
fun <T> onEachRequest(onRequest: (URI) -> Unit, block: () -> T): T {
    val proxies = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) = proxies.select(uri).also { onRequest(uri) }
        override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = proxies.connectFailed(uri, address, error)
    })
    try {
        return block()
    } finally {
        ProxySelector.setDefault(proxies)
    }
}

/** Starts the app as the launcher or a link does. */
fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setData(link?.let(Uri::parse)),
)

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String) = waitFor(hasTestTag(tag))

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text, substring = true))

/** Whether a node matches in the merged ([unmerged] false) or unmerged tree. */
fun ComposeTestRule.has(matcher: SemanticsMatcher, unmerged: Boolean) =
    onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty()

/** Whether a node matches, once the lazy lists are scrolled to it (they compose only what is in view). */
fun ComposeTestRule.shown(matcher: SemanticsMatcher): Boolean {
    val lists = onAllNodes(hasScrollToNodeAction())
    return has(matcher, true) || has(matcher, false) ||
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
}

/** Waits until a node matches, scrolling the lazy lists to it. */
fun ComposeTestRule.reveal(matcher: SemanticsMatcher) = waitUntil(30_000) { shown(matcher) }

fun ComposeTestRule.awaitTag(tag: String) = reveal(hasTestTag(tag))

fun ComposeTestRule.awaitText(text: String) = reveal(hasText(text, substring = true))

/**
 * Taps the first enabled node tagged [tag] once it shows, scrolled into view, through its own click
 * action (the floating tab bar may cover it); retried while loading content moves it out of a lazy list.
 */
fun ComposeTestRule.tap(tag: String) = waitUntil(30_000) {
    val target = hasTestTag(tag) and isEnabled()
    shown(target) && runCatching {
        onAllNodes(target, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.tap()
    }.isSuccess
}

fun ComposeTestRule.type(tag: String, text: String) {
    awaitTag(tag)
    onNodeWithTag(tag).performTextReplacement(text)
}

/** Runs the node's click action as a tap does, else taps its centre: a touch can miss a node that a nested lazy list leaves out of view. */
fun SemanticsNodeInteraction.tap() {
    if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
}
