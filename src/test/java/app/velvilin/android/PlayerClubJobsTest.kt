/*
 * Runs two club jobs for a signed-in player against the stub backend: requesting a closed table
 * with typed guests and a searched player, and accepting a club invite link. Each test drives the
 * UI inside a launched scenario and then checks the backend store for the result. The invite test
 * also pumps the main looper by hand so it can see the activity the app starts, then checks that
 * the refreshed session shows the new role.
 */
package app.velvilin.android

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.velvilin.stubs.StubHostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A player's club jobs (C9 closed table, H1 club invite), run from MainActivity as anna@club.example. */
@RunWith(RobolectricTestRunner::class)
class PlayerClubJobsTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024")).around(compose)

    private val store get() = host.backend.store

    @Test
    fun playerRequestsAClosedTableFromHerHomeClub() {
        // Players are found by nickname, so these lookups need exactly the seeded nicknames to
        // exist.
        val boris = store.players.values.first { it.nickname == "Борис" }
        val vera = store.players.values.first { it.nickname == "Вера" }
        val mikhail = store.players.values.first { it.nickname == "Михаил" }
        // use closes the scenario when the block ends, so the store is checked only after the app
        // has finished the submission.
        launch().use {
            compose.tap("tab_games")
            compose.tap("games_feed_mine")
            compose.tap("games_closed_open")
            compose.waitFor(hasText("Velvet Mafia", substring = true))
            compose.onNodeWithTag("games_closed_guest").performTextInput("Вера")
            compose.onNodeWithText("Добавить гостя").performClick()
            // Two typed guests stay in the application beside a player picked from the search.
            compose.onNodeWithTag("games_closed_guest").performTextInput("Михаил")
            compose.onNodeWithText("Добавить гостя").performClick()
            compose.onNodeWithTag("games_closed_search").performTextInput("Бор")
            compose.tap("games_closed_player_${boris.id}")
            compose.tap("games_closed_submit")
            // The wait expects one seeded closed table plus the new one; it polls under the
            // store's lock because the backend writes the table.
            compose.waitUntil(30_000) { synchronized(store) { store.closedTables.size == 2 } }
        }
        // Relies on the store's iteration order placing the newly added table last.
        val table = store.closedTables.values.last()
        assertEquals(store.clubs.values.first { it.key == "velvet" }.id, table.clubId)
        // containsAll allows further participants, such as the requester, beside the two typed
        // guests and the searched player.
        assertTrue(table.participants.map { it.playerId }.containsAll(listOf(boris.id, vera.id, mikhail.id)))
    }

    @Test
    fun clubInviteLinkGrantsTheRoleAndOpensTheClubWorkspace() {
        // The invite token travels in the link's query, and the same token keys the invite in the
        // store.
        launch("velvilin://club-invite?token=velvet-team-2025").use { scenario ->
            compose.waitFor(hasTestTag("club_invite_name"))
            compose.waitFor(hasText("Velvet Mafia", substring = true))
            compose.tap("club_invite_accept")
            // The wait lasts until the server has marked the invite accepted, before any UI effect
            // is checked.
            compose.waitUntil(30_000) { store.invites.getValue("velvet-team-2025").status == "accepted" }
            lateinit var activity: MainActivity
            // The activity is captured so its shadow can report the activities it starts.
            scenario.onActivity { activity = it }
            // The accept's answer is posted to the main looper, which this wait must run.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).peekNextStartedActivity() != null }
            // peekNextStartedActivity only looks; nextStartedActivity then takes that intent from
            // the queue.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // Only the opened link's action and host are checked.
            assertEquals("gameclub.example", opened.data?.host)
            // The session is refreshed: the new role shows on the profile.
            compose.tap("tab_profile")
            compose.waitFor(hasTestTag("club_roles_card"))
        }
        val anna = store.accounts.values.first { it.email == "anna@club.example" }
        // The role is checked on the server account as well as on the profile card.
        assertTrue(anna.roles.any { it.role == "organizer" })
    }
}
