package app.velvilin.android.session

import android.app.Application
import app.velvilin.android.network.TestBackend
import app.velvilin.android.network.VelviLinAuthApi
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The saved session is refreshed through AndroidAccountController.refresh with VelviLinAuthApi.fetchMe, as the runtime does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidSessionRefreshTest {
    private val saved = AndroidSession(token = "tok", userId = "u1", nickname = "Old")
    private val me = """{"user":{"id":"u1","nickname":"New"}}"""

    /** What the controller did with the saved session while the backend answered [status] and [body]. */
    private fun refresh(status: Int, body: String, identity: () -> String? = { saved.token }): String =
        TestBackend { status to body }.use { refreshHere(identity) }

    private fun refreshHere(identity: () -> String? = { saved.token }): String {
        var outcome = "kept"
        val controller = AndroidAccountController(
            identity = identity,
            persist = { outcome = "saved ${it.nickname}" },
            clear = { outcome = "signed out" },
            onBusy = {},
            onError = {},
            main = Dispatchers.Unconfined,
        )
        runBlocking { controller.refresh(saved, VelviLinAuthApi()::fetchMe)!!.join() }
        return outcome
    }

    @Test
    fun refreshSavesTheFetchedSession() {
        assertEquals("saved New", refresh(200, me))
    }

    @Test
    fun signsOutOnlyWhenTheServerRejectsTheCredentials() {
        for (code in listOf("authentication_required", "invalid_session", "session_expired", "session_revoked")) {
            assertEquals(code, "signed out", refresh(401, """{"error":"$code"}"""))
        }
        assertEquals("signed out", refresh(404, """{"error":"user_not_found"}"""))
        // Other failures keep the saved session: a 401 without a session code, a forbidden or
        // missing resource, a server error, an unreadable reply and no connection at all.
        assertEquals("kept", refresh(401, """{"error":"other"}"""))
        assertEquals("kept", refresh(401, ""))
        assertEquals("kept", refresh(403, """{"error":"authentication_required"}"""))
        assertEquals("kept", refresh(404, """{"error":"not_found"}"""))
        assertEquals("kept", refresh(500, """{"error":"user_not_found"}"""))
        assertEquals("kept", refresh(200, "<html>"))
        TestBackend { 200 to me }.use { it.goOffline(); assertEquals("kept", refreshHere()) }
    }

    @Test
    fun aRejectionThatArrivesAfterTheAccountChangedIsIgnored() {
        // The user signs in to another account while the refresh of the old one is on the wire.
        val token = AtomicReference(saved.token)
        val outcome = TestBackend { token.set("new-account"); 401 to """{"error":"session_expired"}""" }
            .use { refreshHere { token.get() } }
        assertEquals("kept", outcome)
    }
}
