package app.velvilin.android.network

import android.app.Application
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidRequestFlightsTest {
    private val get = "GET /v1/game-events?limit=20"

    /** The outcomes of two identical GETs made at once through [http], then the requests the backend saw. */
    private fun twoAtOnce(backend: TestBackend, http: VelviLinHttp): List<String> {
        val results = arrayOfNulls<String>(2)
        List(2) { i ->
            thread {
                results[i] = runCatching { http.get("/v1/game-events?limit=20") }
                    .fold({ it }, { "error ${(it as VelviLinHttpError).statusCode}" })
            }
        }.forEach { it.join(30_000) }
        return results.map { it.orEmpty() } + backend.requests.toList().also { backend.requests.clear() }
    }

    @Test
    fun identicalConcurrentGetsShareOneRequestAndItsOutcome() {
        // The backend answers slowly, so the second caller arrives while the first request is open.
        TestBackend { Thread.sleep(500); 200 to "{}" }.use { backend ->
            val http = VelviLinHttp()
            assertEquals(listOf("{}", "{}", get), twoAtOnce(backend, http))
            // A failure reaches both callers, and a finished flight is not reused.
            backend.reply = { Thread.sleep(500); 503 to "" }
            assertEquals(listOf("error 503", "error 503", get), twoAtOnce(backend, http))
        }
    }
}
