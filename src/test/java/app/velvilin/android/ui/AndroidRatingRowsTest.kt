/*
 * Covers rating rows from parsing to drawing. It checks the fallbacks of parseStatsLeaderboards
 * for missing or odd fields, and that mergeConnectedClubs puts connected clubs first. It checks
 * that AndroidRatingRowList draws places, clickability and the empty state. The second test runs
 * AndroidRatingClubStats and AndroidRatingClubAwards against the stub host, holding requests for
 * the first club on a latch while the composables switch to a second club, and shows that late
 * replies for the first club do not replace what is shown. The rule chain orders the activity
 * registration, the stub host and the compose rule.
 */
package app.velvilin.android.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.onEachRequest
import app.velvilin.android.waitFor
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.fetchClubHall
import app.velvilin.android.network.fetchClubStats
import app.velvilin.android.network.mergeConnectedClubs
import app.velvilin.android.network.parseConnectedClubs
import app.velvilin.android.network.parseStatsLeaderboards
import app.velvilin.android.network.velvilinClubs
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.uid
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rating rows: the leaderboard parser's fallbacks, the connected-club merge, and the row list drawn from them; the club card's statistics and hall against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AndroidRatingRowsTest {
    /**
     * Neither field is annotated as a rule; both run only through the chain below, which fixes
     * their order.
     */
    private val host = StubHostRule()
    private val compose = createComposeRule()

    /** Robolectric knows only the manifest's activities; the plain host activity is added for the list alone. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer rule, this runs before the stub host and the compose rule start.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(host).around(compose)

    /**
     * The first player has ratingPoints 0, a fractional rank and an unknown background; the second
     * player has no id; both club ids carry a club: prefix.
     */
    private val boards = parseStatsLeaderboards(
        """{"leaderboards":{"players":[
             {"id":"p1","title":"Анна","value":"1540 pts","ratingPoints":0,"rank":2.5,"logoBackground":"pink"},
             {"title":"Без id","value":"7 pts","ratingPoints":3,"rank":4}],
           "clubs":[
             {"id":"club:c1","title":"Публичное имя","subtitle":"Москва","source":"club","gamesPlayed":12,"ratingSystem":"x"},
             {"id":"club:c2","title":"Только публичный","source":"club"}]}}""",
    )

    @Test
    fun parsedRowsFallBackMergeConnectedClubsFirstAndListWithPlaces() {
        val (anna, second) = boards.players
        // With ratingPoints 0, the points are taken from the leading number of value, which gives
        // 1540.
        assertEquals(1540, anna.ratingPoints)
        // A row without ratingPoints takes the leading number of its value as well.
        assertEquals(12, parseStatsLeaderboards("""{"leaderboards":{"players":[{"id":"p3","value":"12 pts"}]}}""").players.single().ratingPoints)
        // The fractional rank 2.5 becomes null.
        assertNull(anna.rank)
        // An unrecognised background falls back to dark.
        assertEquals("dark", anna.logoBackground)
        // The row without an id is given row-1, and its whole-number rank 4 is kept.
        assertEquals("row-1" to 4, second.id to second.rank)
        // clubId is the row id with its club: prefix removed.
        assertEquals("c1", boards.clubs.first().clubId)

        // c1 is both public and connected, with a blank connected title; c3 is connected only.
        val connected = parseConnectedClubs("""{"clubs":[{"id":"c1","title":"","subtitle":"VelviLin · Москва","clubId":"c1","ratingSystem":"sports-mafia-games"},{"id":"c3","title":"Новый","clubId":"c3"}]}""")
        val merged = mergeConnectedClubs(boards, connected)
        // Connected clubs come first in their own order, followed by the public-only c2.
        assertEquals(listOf("c1", "c3", "c2"), merged.clubs.map { it.clubId })
        val club = merged.clubs.first()
        // The merged c1 keeps its public title over the blank connected one, takes the connected
        // subtitle and rating system, is tagged velvilin and keeps the public games count of 12.
        assertEquals(listOf("Публичное имя", "VelviLin · Москва", "velvilin", "sports-mafia-games", 12), listOf(club.title, club.subtitle, club.source, club.ratingSystem, club.gamesPlayed))
        // Only the merged club is tagged "velvilin"; the public-only rows drop out of the VelviLin list.
        assertEquals(listOf("c1"), merged.velvilinClubs.map { it.clubId })

        var opened: AndroidStatsRow? = null
        compose.setContent {
            // Only the players list gets a click handler, which records the row that was clicked.
            AndroidRatingRowList("Игроки", boards.players) { opened = it }
            // drop(2) leaves only c2, the public-only club, drawn without a handler.
            AndroidRatingRowList("Клубы", merged.clubs.drop(2))
            AndroidRatingRowList("Пусто", emptyList())
        }
        // A row's own rank wins over its place; a fractional rank counts as none.
        compose.onNodeWithText("4").assertExists()
        // Neither the dropped 2.5 nor the second row's place 2 is drawn as 2.
        compose.onNodeWithText("2").assertDoesNotExist()
        // Row tags are rating_row_ followed by the row id, so the generated id reaches the row
        // without an id.
        compose.onNodeWithTag("rating_row_row-1").performClick()
        assertEquals("Без id", opened?.title)
        // A row drawn without a handler has no click action.
        compose.onNodeWithTag("rating_row_club:c2").assertHasNoClickAction()
        // An empty list draws its placeholder text instead of rows.
        compose.onNodeWithText("Данных пока нет.").assertExists()
    }

    @Test
    fun lateStatisticsAndHallFetchesForTheEarlierClubLeaveTheCurrentClubsShown() {
        val (velvet, neva) = uid("club/velvet") to uid("club/neva")
        // The expected texts are fetched before the request hook is installed, so these calls are
        // never held.
        val shown = fetchClubStats(neva, "").getOrThrow().let { "${it.uniquePlayers} игроков · ${it.gamesPlayed} игр" }
        val velvetAward = clubAwardLine(fetchClubHall(velvet, "").getOrThrow().awards.first())
        val release = CountDownLatch(1)
        val velvetThreads = CopyOnWriteArrayList<Thread>()
        // Every request whose path contains the first club's id records its thread and then blocks
        // on the latch for up to 30 seconds.
        onEachRequest({
            if (velvet in it.path) {
                velvetThreads += Thread.currentThread()
                release.await(30, TimeUnit.SECONDS)
            }
        }) {
            try {
                var clubId by mutableStateOf(velvet)
                compose.setContent {
                    AndroidRatingClubStats(clubId, "")
                    AndroidRatingClubAwards(clubId, "")
                }
                // Waits until both composables' requests for the first club are blocked.
                compose.waitUntil(30_000) { velvetThreads.size == 2 }
                // Changing the state recomposes both composables with the second club, whose
                // requests are not held.
                clubId = neva
                compose.waitFor(hasText(shown))
                // The old first-club requests are released only after the second club's statistics
                // are on screen.
                release.countDown()
                // Waits up to 30 seconds for each held thread, so the late replies have been
                // handled before the checks.
                velvetThreads.forEach { it.join(30_000) }
                compose.waitForIdle()
                compose.onNodeWithText(shown).assertExists()
                // The first club's award line would appear only if a late reply had replaced the
                // current club's data.
                compose.onNodeWithText(velvetAward).assertDoesNotExist()
            } finally {
                // Counting down again in finally keeps a failed assertion from leaving request
                // threads blocked; a second countDown on a latch already at zero has no effect.
                release.countDown()
            }
        }
    }
}
