/*
 * Runs AndroidHistoryImportController against the stub backend. A job waiting for source auth asks
 * for a MafiaUniverse log-in when the cookie is missing or refused, while a missing VelviLin token
 * asks for that log-in instead and clears the job. A user without access gets an error, and an
 * active job is polled through the injected pollDelay until its preview is ready.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidHistoryImportStatus
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.stubs.StubHostRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The import controller's branches against the backend replacement: log-ins asked for, access, polling. */
@RunWith(RobolectricTestRunner::class)
class AndroidHistoryImportControllerTest {
    @get:Rule
    val host = StubHostRule()

    private val club = "b627f76b-0660-31fb-b4ca-305a3f395572"
    private val jobId = "93780a9e-727a-3665-8b7b-44df925db4b4"

    /**
     * Signs in against the stub host and returns the session token.
     */
    private fun token(email: String, password: String) = VelviLinAuthApi().signIn(email, password).getOrThrow().token

    @Test
    fun missingOrRejectedSourceCookieAsksForMafiaUniverseAndOtherFailuresForVelviLinOrAccess() = runBlocking {
        val owner = token("owner@club.example", "judge-2024")
        // A no-op delay, so polling does not wait.
        val controller = AndroidHistoryImportController(pollDelay = {})
        controller.load(owner, club, jobId)
        // The stub job starts out waiting for source auth.
        assertEquals(AndroidHistoryImportStatus.AWAITING_SOURCE_AUTH, controller.state.job?.status)

        // A null cookie asks for the MafiaUniverse log-in.
        controller.execute(owner, club, jobId, null)
        assertTrue(controller.state.requiresMafiaUniverseLogin)
        // A cookie MafiaUniverse does not accept: its log-in again, not VelviLin's, and the job stays.
        controller.execute(owner, club, jobId, "expired")
        assertTrue(controller.state.requiresMafiaUniverseLogin)
        assertFalse(controller.state.requiresVelviLinLogin)
        assertEquals(jobId, controller.state.job?.id)

        // An empty token asks for the VelviLin log-in and drops the job.
        controller.load("", club, jobId)
        assertTrue(controller.state.requiresVelviLinLogin)
        assertNull(controller.state.job)

        val player = AndroidHistoryImportController()
        player.load(token("anna@club.example", "mafia-2024"), club, jobId)
        // A signed-in user without access gets this message and no job.
        assertEquals("Нет доступа к импорту истории этого клуба.", player.state.errorMessage)
        assertNull(player.state.job)
    }

    @Test
    fun anActiveJobIsPolledUntilItsPreviewIsReady() = runBlocking {
        // The stub store's job is changed in place, which the controller sees on its next read.
        val job = host.backend.store.importJobs.getValue(jobId)
        job.status = "discovering"
        var polls = 0
        // The second delay flips the status, so polling stops after two waits.
        val controller = AndroidHistoryImportController(pollDelay = { if (++polls == 2) job.status = "preview_ready" })
        controller.load(token("owner@club.example", "judge-2024"), club, jobId)
        assertEquals(2, polls)
        assertTrue(controller.state.isPreviewReady)
        // isWorking clears once the preview is ready.
        assertFalse(controller.state.isWorking)
    }
}
