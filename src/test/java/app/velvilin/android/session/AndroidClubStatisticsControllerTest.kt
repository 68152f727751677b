/*
 * Tests AndroidClubStatisticsController against the stub host. Statistics and evenings load
 * separately, so a failure in one leaves the other's result in place. A newer load supersedes an
 * older one still running, and the older one must not overwrite state.
 */
package app.velvilin.android.session

import app.velvilin.stubs.StubHostRule
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The club card's statistics loads: a failed part keeps its own error, and only the newest load writes. */
@RunWith(RobolectricTestRunner::class)
class AndroidClubStatisticsControllerTest {
    @get:Rule
    val host = StubHostRule()

    /**
     * The club id the stub backend has data for.
     */
    private val velvet = "b627f76b-0660-31fb-b4ca-305a3f395572"

    @Test
    fun anUnknownClubFailsOnlyItsStatisticsAndEveningsStayTheClubsOwn() = runBlocking {
        val controller = AndroidClubStatisticsController()
        // A null season asks for all seasons.
        controller.load(velvet, "Velvet Mafia", null)
        assertTrue(controller.statistics!!.gamesPlayed > 0)
        assertTrue(controller.events!!.isNotEmpty() && controller.events!!.all { it.clubId == velvet })
        // An id the stub does not know: statistics fail, while the evenings list is simply empty.
        controller.load("00000000-0000-4000-8000-000000000000", "Нет", null)
        assertNull(controller.statistics)
        assertEquals("Не удалось загрузить статистику клуба.", controller.statisticsError)
        assertEquals(emptyList<Any>(), controller.events)
        // Both loading flags clear even after a failure.
        assertFalse(controller.isLoadingStatistics || controller.isLoadingEvents)
    }

    @Test
    fun aSupersededSeasonLoadNeverWrites() = runBlocking {
        val slow = CountDownLatch(1)
        // Injected fetchers make the 2024 statistics call block until released; evenings return at
        // once.
        val controller = AndroidClubStatisticsController(
            fetchStatistics = { id, title, season, cancellation, history ->
                if (season == 2024) slow.await()
                app.velvilin.android.network.fetchClubStatistics(id, title, season, cancellation, history)
            },
            fetchEvents = { _, _ -> emptyList() },
        )
        // The old load runs on another thread so that the test can start a newer one while it
        // waits.
        val old = launch(Dispatchers.Default) { controller.load(velvet, "Velvet Mafia", 2024) }
        // Spins until the old load has recorded its season, so the newer load surely comes second.
        while (controller.requestedSeason != 2024) yield()
        controller.load(velvet, "Velvet Mafia", null)
        // Releasing the old fetch only after the new load has finished tests that a stale result
        // is discarded.
        slow.countDown()
        old.join()
        assertNull(controller.requestedSeason)
        // The statistics come from the newer, season-less load.
        assertNull(controller.statistics!!.season)
    }
}
