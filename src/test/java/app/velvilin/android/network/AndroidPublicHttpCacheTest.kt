package app.velvilin.android.network

import android.app.Application
import app.velvilin.client.http.ClientCacheMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Public GETs through VelviLinHttp with the app's AndroidPublicHttpCache, as the home boards load them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidPublicHttpCacheTest {
    private val cache = AndroidPublicHttpCache(RuntimeEnvironment.getApplication())
    private val boards = """{"leaders":[1]}"""

    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.let(::clientFailure)?.name

    @Test
    fun theLastGoodPublicReplyIsServedWhenTheNetworkIsDown() {
        TestBackend { 200 to boards }.use { backend ->
            val api = VelviLinStatsApi(VelviLinHttp(responseCache = cache))
            assertEquals(boards, api.fetchLeaderboardsRaw().getOrThrow())
            backend.goOffline()
            assertEquals(boards, api.fetchLeaderboardsRaw().getOrThrow())
        }
    }

    @Test
    fun onlyGoodPublicRepliesAreKeptAndOnlyATransportFailureServesThem() {
        TestBackend { 200 to boards }.use { backend ->
            val http = VelviLinHttp(responseCache = cache)
            listOf("/v1/stats/leaderboards?limit=30", "/v1/game-events?limit=20", "/v1/clubs/c1/events").forEach { http.get(it) }
            // The server's answer wins over the kept copy: an error, or a reply carrying an error
            // envelope (which is not kept either).
            backend.reply = { 500 to "" }
            assertEquals("TRANSIENT", failure { http.get("/v1/stats/leaderboards?limit=30") })
            backend.reply = { 200 to """{"error":"maintenance"}""" }
            assertEquals("INVALID_RESPONSE", failure { http.get("/v1/stats/leaderboards?limit=30") })
            backend.goOffline()
            assertEquals(boards, http.get("/v1/stats/leaderboards?limit=30"))
            // Copies are per full URL, private and live paths are never kept, and a network-only
            // read never falls back.
            assertEquals("TRANSPORT", failure { http.get("/v1/stats/leaderboards?limit=10") })
            assertEquals("TRANSPORT", failure { http.get("/v1/game-events?limit=20") })
            assertEquals("TRANSPORT", failure { http.get("/v1/clubs/c1/events") })
            assertEquals("TRANSPORT", failure { http.get("/v1/stats/leaderboards?limit=30", ClientCacheMode.NETWORK_ONLY) })
        }
        cache.save("big", "x".repeat(2_000_001))
        assertNull(cache.load("big"))
    }
}
