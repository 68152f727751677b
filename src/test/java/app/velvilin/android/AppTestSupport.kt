package app.velvilin.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.android.session.saveOnboardingDone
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

fun AndroidComposeTestRule<*, *>.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitForTag(tag: String) = waitFor(hasTestTag(tag))

fun AndroidComposeTestRule<*, *>.waitForText(text: String) = waitFor(hasText(text, substring = true))

/** Runs the node's click action as a tap does, else taps its centre: a touch can miss a node that a nested lazy list leaves out of view. */
fun SemanticsNodeInteraction.tap() {
    if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
}
