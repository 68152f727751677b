/*
 * Checks MainActivity's first launch, email sign-in, a rejected password and a session kept across
 * recreation, with the activity started by createAndroidComposeRule against the stub backend. No
 * sign-in rule is chained, so each test starts signed out at onboarding. signIn walks from
 * onboarding to the profile tab's sign-in form, waiting for each tag before clicking it; the tests
 * then wait for either the player's name on Home or the error tag.
 */
package app.velvilin.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.velvilin.stubs.StubHostRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = StubHostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Only submits the form; callers decide whether success or the error is expected.
     */
    private fun signIn(password: String) {
        compose.onNodeWithTag("onboarding_skip").performClick()
        compose.waitForTag("tab_profile")
        compose.onNodeWithTag("tab_profile").performClick()
        compose.waitForTag("profile_auth_open")
        compose.onNodeWithTag("profile_auth_open").performClick()
        compose.onNodeWithTag("email_field").performTextInput("anna@club.example")
        compose.onNodeWithTag("password_field").performTextInput(password)
        compose.onNodeWithTag("sign_in").performClick()
    }

    @Test
    fun firstLaunchShowsOnboarding() {
        compose.onNodeWithTag("onboarding").assertExists()
        compose.onNodeWithText("Найти мой профиль").assertExists()
    }

    @Test
    fun emailSignInReachesSignedInHomeWithThePlayersName() {
        signIn("mafia-2024")
        compose.onNodeWithTag("tab_home").performClick()
        compose.waitForText("Анна")
    }

    @Test
    fun wrongPasswordShowsTheAppsError() {
        signIn("wrong-password")
        compose.waitForTag("sign_in_error")
    }

    @Test
    fun storedSessionSurvivesARestart() {
        // Runs the whole sign-in test first, then recreates the activity; the name showing again
        // with no onboarding means the session outlived the old activity.
        emailSignInReachesSignedInHomeWithThePlayersName()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("tab_home").performClick()
        compose.waitForText("Анна")
        compose.onNodeWithTag("onboarding").assertDoesNotExist()
    }
}
