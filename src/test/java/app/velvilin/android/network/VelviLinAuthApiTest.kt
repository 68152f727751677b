/*
 * Checks how fetchMe builds a session. It tries the bootstrap path first and falls back to the
 * plain me path only on a 404 with the not_found code. Any other reply, success or error, ends the
 * call after that single request.
 */
package app.velvilin.android.network

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VelviLinAuthApiTest {
    /**
     * A body with user and player ids, where only the nickname varies.
     */
    private fun user(nickname: String) = """{"user":{"id":"u1","nickname":"$nickname"},"player":{"id":"p1"}}"""

    @Test
    fun fetchMeFallsBackToMeWhenTheBootstrapIsNotFound() {
        // Only the bootstrap path answers 404 not_found; the me path answers with the user.
        TestBackend { path ->
            if (path == "/v1/me/bootstrap") 404 to """{"error":"not_found"}""" else 200 to user("Me")
        }.use { backend ->
            val session = VelviLinAuthApi().fetchMe("tok").getOrThrow()
            // The session keeps the token that was passed in and takes the ids and nickname from
            // the reply.
            assertEquals(listOf("tok", "u1", "Me", "p1"), listOf(session.token, session.userId, session.nickname, session.playerId))
            // enrichmentLoaded is true after the fallback path.
            assertTrue(session.enrichmentLoaded)
            assertEquals(listOf("GET /v1/me/bootstrap", "GET /v1/me"), backend.requests.toList())
            // Both requests send the token as a Bearer header.
            assertEquals(listOf("Bearer tok", "Bearer tok"), backend.authorizations.toList())
        }
    }

    @Test
    fun anyOtherBootstrapAnswerIsFinal() {
        TestBackend { 200 to user("Boot") }.use { backend ->
            val session = VelviLinAuthApi().fetchMe("tok").getOrThrow()
            assertEquals("Boot", session.nickname)
            // A direct bootstrap success leaves enrichmentLoaded false.
            assertFalse(session.enrichmentLoaded)
            assertEquals(listOf("GET /v1/me/bootstrap"), backend.requests.toList())
        }
        // Failures other than 404 not_found come back with their status and code (which the
        // session rules read), without a second request.
        for ((status, code) in listOf(404 to "user_not_found", 404 to null, 500 to "not_found")) {
            // When the code is null the body is empty, so no error code can be read.
            TestBackend { status to (code?.let { """{"error":"$it"}""" } ?: "") }.use { backend ->
                val error = VelviLinAuthApi().fetchMe("tok").exceptionOrNull() as VelviLinHttpError
                // Status and error code are both exposed on the error.
                assertEquals(status to code, error.statusCode to error.errorCode)
                assertEquals(listOf("GET /v1/me/bootstrap"), backend.requests.toList())
            }
        }
    }
}
