/*
 * Exercises AndroidClubHistoryModel against the stub host. Changing the kind filter and loading
 * again fetches with the new query, while search only narrows the hall and tournaments already
 * loaded, ignoring case and surrounding spaces. The model is seeded with an initial history
 * fetched directly from the live repository. Two more models show that an unknown club and a
 * thrown IOException each give their own message, and the unknown club also leaves content null.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidClubHistoryDetail
import app.velvilin.android.network.AndroidHistoryQuery
import app.velvilin.android.network.AndroidHistoryRepository
import app.velvilin.android.network.LiveAndroidHistoryRepository
import app.velvilin.stubs.StubHostRule
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The club history archive's filters, search and error kinds, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AndroidClubHistoryModelTest {
    @get:Rule
    val host = StubHostRule()

    private val velvet = "b627f76b-0660-31fb-b4ca-305a3f395572"

    @Test
    fun kindFilterReloadsSearchNarrowsLocallyAndFailuresAreToldApart() = runBlocking {
        val live = LiveAndroidHistoryRepository()
        val initial = live.history(velvet, AndroidHistoryQuery())
        val model = AndroidClubHistoryModel(velvet, initial, live)
        // After kind and load, the query carries the new kind and the club ratings come back
        // empty.
        model.kind("club")
        model.load()
        assertEquals("club", model.query.kind)
        assertTrue(model.content!!.ratings.isEmpty())
        // Search ignores case, so the upper-case term finds one hall member.
        model.search = "ШЕРИФ"
        assertEquals(listOf("Анна"), model.visibleHall.map { it.name })
        // Surrounding spaces are dropped, and the lower-case term matches a capitalised tournament
        // title.
        model.search = " кубок "
        assertEquals(listOf("Кубок Бархата 2024"), model.visibleTournaments.map { it.title })

        // A club id with no published history gets its own message rather than the generic load
        // failure.
        val missing = AndroidClubHistoryModel("00000000-0000-4000-8000-000000000000", initial, live)
        missing.load()
        assertEquals("У клуба пока нет опубликованной истории.", missing.error)
        assertNull(missing.content)
        // Both calls of this repository throw IOException, which reproduces a lost connection and
        // gives the retry message.
        val offline = AndroidClubHistoryModel(velvet, initial, object : AndroidHistoryRepository {
            override suspend fun history(clubId: String, query: AndroidHistoryQuery): AndroidClubHistory = throw IOException("offline")
            override suspend fun detail(clubId: String, id: String): AndroidClubHistoryDetail = throw IOException("offline")
        })
        offline.load()
        assertEquals("Не удалось загрузить историю. Повторите запрос.", offline.error)
    }
}
