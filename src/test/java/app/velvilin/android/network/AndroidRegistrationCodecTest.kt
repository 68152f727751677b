/*
 * Checks how registration replies are read. A reply that carries a booking handoff yields
 * BookingHandoffRequired, even next to a registration, and a handoff that is present but invalid
 * fails the whole reply. Booking links must pass strict https checks, and handoff status replies
 * must be consistent.
 */
package app.velvilin.android.network

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidRegistrationCodecTest {
    /**
     * The booking link that every valid handoff carries by default.
     */
    private val url = "https://booking.club.example/book/42?slot=1"

    /**
     * Handoff JSON with defaults, so each case changes just one field.
     */
    private fun handoff(id: String = "h1", bookingUrl: String = url, expiresAt: String = "2030-01-01T10:00:00Z") =
        """{"id":"$id","bookingUrl":"$bookingUrl","expiresAt":"$expiresAt"}"""

    /**
     * True only when parsing throws with exactly this message; any other exception counts as not
     * rejected.
     */
    private fun rejected(body: String) =
        runCatching { parseRegistrationMutation(body) }.exceptionOrNull()?.message == "invalid_provider_booking_handoff"

    @Test
    fun registerReturnsTheBookingHandoffBeforeTheRegistration() {
        // A 201 that holds both a registration and a handoff reads as the handoff.
        val mutation = TestBackend { 201 to """{"registration":{"id":"r1"},"bookingHandoff":${handoff()}}""" }.use { backend ->
            VelviLinEventsApi().register("e 1", "Nick", token = "tok", userId = "u1").getOrThrow().also {
                // The token is not in the body; the id's space is encoded as a plus, and the body
                // names the user, the source and booking version 1.
                assertEquals(
                    """POST /v1/game-events/e+1/registration {"nickname":"Nick","appUserId":"u1","registrationSource":"android","providerBookingVersion":1}""",
                    backend.requests.single(),
                )
            }
        }
        assertEquals(
            AndroidRegistrationMutation.BookingHandoffRequired(ProviderBookingHandoff("h1", url, "2030-01-01T10:00:00Z")),
            mutation,
        )
        // Without a handoff, the registration id gives Registered.
        assertEquals(AndroidRegistrationMutation.Registered("r1"), parseRegistrationMutation("""{"registration":{"id":"r1"}}"""))
    }

    @Test
    fun aHandoffIsAcceptedOnlyForAnHttpsBookingLink() {
        // Scheme and host are compared without case, and an explicit default port 443 is accepted.
        assertEquals(false, rejected("""{"bookingHandoff":${handoff(bookingUrl = "HTTPS://Booking.Club.Example:443/b")}}"""))
        // Each bad link breaks one rule: plain http, a longer or shorter host, user info, another
        // port, a fragment, no scheme, or a space.
        for (bad in listOf(
            "http://booking.club.example/b",
            "https://booking.club.example.evil.example/b",
            "https://evil.booking.club.example/b",
            "https://club.example/b",
            "https://user@booking.club.example/b",
            "https://booking.club.example:8443/b",
            "https://booking.club.example/b#pay",
            "booking.club.example/b",
            "https://booking.club.example/b c",
        )) {
            // The link is the assertion message, so a failure names the case.
            assertEquals(bad, true, rejected("""{"bookingHandoff":${handoff(bookingUrl = bad)}}"""))
        }
        // A handoff that is present but broken fails the whole reply instead of reading as registered.
        assertEquals(true, rejected("""{"registration":{"id":"r1"},"bookingHandoff":${handoff(id = "x".repeat(201))}}"""))
        // The literal id "null" is treated as missing.
        assertEquals(true, rejected("""{"bookingHandoff":${handoff(id = "null")}}"""))
        assertEquals(true, rejected("""{"bookingHandoff":${handoff(expiresAt = "")}}"""))
        // 200 characters pass while 201 fail, which puts the id limit at 200.
        assertEquals(false, rejected("""{"bookingHandoff":${handoff(id = "x".repeat(200))}}"""))
    }

    @Test
    fun aConfirmedHandoffMustNameItsRegistration() {
        // A confirmed status is valid only with a registration id.
        assertEquals(ProviderBookingHandoffStatus("confirmed", "r1"), parseProviderBookingHandoffStatus("""{"status":"confirmed","registration":{"id":"r1"}}"""))
        // A registration id of "null" reads as no registration, which a pending status allows.
        assertEquals(ProviderBookingHandoffStatus("pending", null), parseProviderBookingHandoffStatus("""{"status":"pending","registration":{"id":"null"}}"""))
        // A confirmed status without a registration and an unknown status both throw.
        for (bad in listOf("""{"status":"confirmed"}""", """{"status":"done","registration":{"id":"r1"}}""")) {
            assertEquals(bad, "invalid_provider_booking_status", runCatching { parseProviderBookingHandoffStatus(bad) }.exceptionOrNull()?.message)
        }
    }
}
