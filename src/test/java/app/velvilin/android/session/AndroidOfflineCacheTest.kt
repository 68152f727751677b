/*
 * Checks AndroidOfflineCache both through the Games tab loader and directly. When the test backend
 * answers, the evening ids come from it. The saved copy is read only when the backend is
 * unreachable. Ids hidden with hideCancelledEvent are removed from the saved Events entry but not
 * from the Live entry. gamesTab runs loadAndroidGames and pumps the main looper until the first
 * callback reports, so each call reflects one load.
 */
package app.velvilin.android.session

import android.app.Application
import android.os.Looper
import app.velvilin.android.network.TestBackend
import app.velvilin.android.network.loadAndroidGames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidOfflineCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The events array mixes two objects that have ids with a bare string, so the filter test can
     * show that items which are not objects survive and that total is left unchanged.
     */
    private val events = """{"events":[{"id":"e1"},{"id":"e2"},"odd"],"total":3}"""

    /** The Games tab's evenings read (ids, and whether an error shows) with [cache]. */
    private fun gamesTab(cache: AndroidOfflineCache): Pair<List<String>, Boolean> {
        var shown: Pair<List<String>, Boolean>? = null
        // The first callback records the row ids and whether an error was passed; the second
        // callback is ignored.
        loadAndroidGames(null, emptyList(), { rows, error -> shown = rows.map { it.id } to (error != null) }, { _, _ -> }, cache = cache)
        val end = System.currentTimeMillis() + 5_000
        // The callback arrives through the main looper, so the loop idles it every 10 ms for up to
        // five seconds; if nothing arrives, shown stays null and the !! below fails the test.
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return shown!!
    }

    @Test
    fun theGamesTabShowsTheSavedEveningsOnlyWhenOffline() {
        val cache = AndroidOfflineCache(context)
        val evening = """{"id":"%s","scheduledAt":"2099-01-01T18:00:00Z"}"""
        TestBackend { 200 to """{"events":[${evening.format("e1")},${evening.format("e2")}]}""" }.use { backend ->
            assertEquals(listOf("e1", "e2") to false, gamesTab(cache))
            // An evening cancelled on this device stays hidden in the saved copy.
            cache.hideCancelledEvent("e1")
            // The backend is still reachable but answers with a server error, so the tab shows no
            // rows and an error instead of falling back to the saved copy.
            backend.reply = { 500 to "" }
            assertEquals(emptyList<String>() to true, gamesTab(cache))
            // Only with the backend unreachable is the saved list read, and a new cache instance
            // over the same context already leaves out the hidden e1 and reports no error.
            backend.goOffline()
            assertEquals(listOf("e2") to false, gamesTab(AndroidOfflineCache(context)))
        }
    }

    @Test
    fun blankedEntriesReadAsMissingAndHiddenIdsApplyOnlyToTheEventsList() {
        val cache = AndroidOfflineCache(context)
        // Evicted entries are overwritten with a blank body.
        cache.save("live-events:game", "")
        // A blank body reads back as null, not as an empty string, so callers see the entry as
        // absent.
        assertNull(cache.load("live-events:game"))
        cache.save(AndroidOfflineCache.Events, events)
        cache.save(AndroidOfflineCache.Live, events)
        cache.hideCancelledEvent("e1")
        cache.hideCancelledEvent("e2")
        // Both hidden ids are stripped from the Events entry, while the bare string and the total
        // stay as saved.
        assertEquals("""{"events":["odd"],"total":3}""", cache.load(AndroidOfflineCache.Events))
        // The Live entry holding the same body comes back unchanged, because hidden ids do not
        // touch it.
        assertEquals(events, cache.load(AndroidOfflineCache.Live))
    }
}
