/*
 * Tests the activity heartbeat: AndroidActivityReporting, attached to the process lifecycle, sends
 * the visible feature to a local TestBackend, once on entering the foreground and then on a
 * five-minute timer, and only while a session exists. The test moves the ProcessLifecycleOwner's
 * registry between CREATED and RESUMED by hand and advances Robolectric's paused main looper to
 * trigger the timer. next polls the backend's request queue while idling the looper, and after
 * waits until the reporter has scheduled its next run before moving the clock, so the timing
 * checks count from the send.
 */
package app.velvilin.android.activity

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.velvilin.android.network.TestBackend
import app.velvilin.android.session.AndroidSession
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The runtime's heartbeat: AndroidActivityReporting on the process lifecycle, posting to a local backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidActivityReportingTest {
    /**
     * The main looper's shadow, idled and advanced by hand to run posted work and timers.
     */
    private val main = shadowOf(Looper.getMainLooper())
    /**
     * The process lifecycle is cast to its registry so the test can set foreground and background
     * states itself.
     */
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * The exact request line and body expected for each report.
     */
    private fun ping(feature: String) = """POST /v1/me/activity {"platform":"android","feature":"$feature"}"""

    /** The next request, running the main looper meanwhile; null if none comes within [millis]. */
    private fun TestBackend.next(millis: Long = 5_000): String? {
        // Real time bounds the wait; each pass runs the looper's due work and then waits up to 20
        // ms for a request.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            main.idle()
            requests.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /** Lets the reporter finish its send and start waiting, then moves the clock on by [duration]. */
    private fun after(duration: Duration) {
        val end = System.currentTimeMillis() + 5_000
        // A zero next-task time means nothing is scheduled yet; the loop waits up to five real
        // seconds for the reporter to schedule its next run.
        while (main.nextScheduledTaskTime == Duration.ZERO && System.currentTimeMillis() < end) {
            main.idle()
            Thread.sleep(10)
        }
        // Only then is virtual time moved on, so the duration counts from the last send.
        main.idleFor(duration)
    }

    @Test
    fun reportsTheVisibleFeatureNowAndEveryFiveMinutesWhileForegroundAndSignedIn() {
        TestBackend { 200 to "{}" }.use { backend ->
            process.currentState = Lifecycle.State.CREATED
            var session: AndroidSession? = AndroidSession(token = "tok", userId = "u1", nickname = "Nick")
            val reporting = AndroidActivityReporting { session }
            reporting.attach()
            assertNull(backend.next(300))

            process.currentState = Lifecycle.State.RESUMED
            assertEquals(ping("foreground"), backend.next())
            // Each request carries the current session's token as a bearer authorization.
            assertEquals("Bearer tok", backend.authorizations.poll())
            // At 299 seconds nothing is due; one more second reaches the 300-second (five-minute)
            // tick and the next report.
            after(Duration.ofSeconds(299))
            assertNull(backend.next(300))
            main.idleFor(Duration.ofSeconds(1))
            assertEquals(ping("foreground"), backend.next())

            // A new screen is reported at once.
            reporting.featureDidChange(AndroidActivityFeature.GAMES)
            assertEquals(ping("games"), backend.next())

            // Nothing while in the background, nor while signed out (the runtime's sign-out and
            // sign-in calls).
            process.currentState = Lifecycle.State.CREATED
            // Ten minutes in the background pass with no report.
            main.idleFor(Duration.ofMinutes(10))
            assertNull(backend.next(300))
            // Sign-out is signalled around the session change, as the runtime does.
            reporting.sessionWillChange()
            session = null
            reporting.sessionDidChange()
            process.currentState = Lifecycle.State.RESUMED
            // Back in the foreground but with no session, ten minutes still bring no report.
            main.idleFor(Duration.ofMinutes(10))
            assertNull(backend.next(300))
            session = AndroidSession(token = "tok2", userId = "u2", nickname = "Other")
            reporting.sessionDidChange()
            // Signing in again reports at once, with the feature last set before the sign-out.
            assertEquals(ping("games"), backend.next())
            // The last recorded authorization is checked, since earlier headers may still sit in
            // the queue.
            assertEquals("Bearer tok2", backend.authorizations.toList().last())
            reporting.close()
        }
    }
}
