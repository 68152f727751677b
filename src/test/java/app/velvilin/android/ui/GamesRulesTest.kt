package app.velvilin.android.ui

import app.velvilin.android.network.AndroidArrivalTime
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.eventDayKey
import app.velvilin.client.events.EventDiscoveryPolicy
import app.velvilin.client.events.EventDiscoveryRow
import app.velvilin.client.events.EventRegistrationPolicy
import app.velvilin.client.events.RegistrationAction
import app.velvilin.client.events.RegistrationInput
import app.velvilin.client.events.RegistrationIssue
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the games tab rests on: month calendar, poster zoom, discovery filters, registration policy. */
class GamesRulesTest {
    private fun event(id: String, at: String, city: String = "Москва", club: String = "Velvet Mafia", status: String = "scheduled", enabled: Boolean = true) =
        AndroidUpcomingEvent(id, "Вечер $id", club, city, at, enabled, 0, status = status)

    @Test
    fun monthCalendarLaysOutTheMonthAndFlagsEventDays() {
        // 1 March 2026 is a Sunday; events at noon UTC fall on the same date in any device zone.
        val mine = event("a", "2026-03-10T12:00:00Z")
        val other = event("b", "2026-03-10T12:30:00Z")
        val later = event("c", "2026-03-21T12:00:00Z")
        val broken = event("d", "soon")
        val events = listOf(later, mine, other, broken)
        val monday = projectAndroidMonthCalendar(events, LocalDate.of(2026, 3, 10), Locale.UK) { it.id == "a" }
        assertEquals(DayOfWeek.MONDAY, monday.weekdayHeaders.first())
        assertEquals(6, monday.leadingBlankDays)
        assertEquals(31, monday.days.size)
        assertEquals(listOf(mine, other), monday.selectedEvents)
        assertEquals(listOf(10, 21), monday.days.filter { it.hasEvents }.map { it.date.dayOfMonth })
        assertEquals(listOf(10), monday.days.filter { it.hasRegisteredEvent }.map { it.date.dayOfMonth })
        val sunday = projectAndroidMonthCalendar(events, LocalDate.of(2026, 3, 1), Locale.US)
        assertEquals(0, sunday.leadingBlankDays)
        assertTrue(sunday.selectedEvents.isEmpty())

        assertEquals(LocalDate.of(2026, 3, 10), initialAndroidCalendarDate(events, LocalDate.of(2030, 1, 1)))
        assertEquals(LocalDate.of(2030, 1, 1), initialAndroidCalendarDate(listOf(broken), LocalDate.of(2030, 1, 1)))
        // Month steps keep the day where it exists and clamp it to the month's end otherwise.
        assertEquals(LocalDate.of(2024, 2, 29), shiftAndroidCalendarMonth(LocalDate.of(2024, 1, 31), 1))
        assertEquals(LocalDate.of(2025, 1, 15), shiftAndroidCalendarMonth(LocalDate.of(2024, 12, 15), 1))
        assertEquals(LocalDate.of(2024, 11, 30), shiftAndroidCalendarMonth(LocalDate.of(2024, 12, 31), -1))
    }

    @Test
    fun posterZoomKeepsTheTouchedPointAndStaysInsideTheImage() {
        // A 0.5 poster fills a 400×800 viewport at scale 1; anchors are measured from the centre.
        fun zoom(from: PosterZoomTransform, scale: Float, x: Float, y: Float = 0f, aspect: Float = 0.5f) =
            AndroidPosterZoomGeometry.zoomAt(from, scale, x, y, 400, 800, aspect)
        val doubled = zoom(PosterZoomTransform(), 2f, 100f, -200f)
        assertEquals(PosterZoomTransform(2f, -100f, 200f), doubled)
        // The image point under the anchor stays under it: pan + scale × (point) is unchanged.
        val tripled = zoom(doubled, 3f, 100f, -200f)
        assertEquals(100f, tripled.panX + 3f * ((100f - doubled.panX) / 2f), 0.001f)
        // Scale is clamped to 1..6, and the pan to half the scaled image's overflow.
        assertEquals(PosterZoomTransform(6f, -1000f, 0f), zoom(PosterZoomTransform(), 10f, 200f))
        assertEquals(PosterZoomTransform(), zoom(doubled, 0.5f, 100f, -200f))
        assertEquals(-200f, zoom(PosterZoomTransform(), 2f, 400f).panX)
        // A wide poster (aspect 2) is 400×200 at scale 1, so at scale 2 it still cannot move vertically.
        assertEquals(0f, zoom(PosterZoomTransform(), 2f, 0f, 300f, aspect = 2f).panY)
    }

    @Test
    fun discoveryFiltersNarrowByCityClubAndDay() {
        val moscow = event("m", "2026-03-10T12:00:00Z")
        val oryol = event("o", "2026-03-11T12:00:00Z", city = "Орёл", club = "Орловский клуб")
        val nord = event("n", "2026-03-11T12:00:00Z", club = "Северный клуб")
        val all = listOf(moscow, oryol, nord)
        assertEquals(all, all.matchingDiscovery())
        assertEquals(listOf(oryol), all.matchingDiscovery(city = cityKey(" ОРЕЛ")))
        assertEquals(listOf(nord), all.matchingDiscovery(city = cityKey("москва"), day = eventDayKey("2026-03-11T12:00:00Z")))
        assertEquals(listOf(moscow), all.matchingDiscovery(club = "Velvet Mafia"))
        // The list's own filters: only the upcoming feed is narrowed, and "all" values pass everything.
        assertEquals(listOf(oryol), all.forDiscovery(AndroidGamesFeed.Upcoming, "орел", AndroidAllClubs, AndroidAllDays))
        assertEquals(listOf(nord), all.forDiscovery(AndroidGamesFeed.Upcoming, AndroidAllCities, "Северный клуб", eventDayKey(nord.scheduledAt)))
        assertEquals(all, all.forDiscovery(AndroidGamesFeed.Mine, "Орёл", "Северный клуб", AndroidAllDays))

        // The policy: a null id list is no constraint, an empty one matches nothing; rows sort by start, then title.
        val rows = listOf(
            EventDiscoveryRow("x", "москва", "a", "d2", 20.0, "б"),
            EventDiscoveryRow("y", "москва", "a", "d1", 10.0, "а"),
            EventDiscoveryRow("z", "москва", "a", "d2", 20.0, "а"),
        )
        assertEquals(listOf(1, 2, 0), EventDiscoveryPolicy.indices(rows, "москва", null, null, null, true))
        assertEquals(listOf(0, 2), EventDiscoveryPolicy.indices(rows, null, "a", "d2", listOf("x", "z"), false))
        assertEquals(emptyList<Int>(), EventDiscoveryPolicy.indices(rows, null, null, null, emptyList(), false))
    }

    @Test
    fun registrationSheetFollowsTheEveningWindowAndArrivalRules() {
        // 19:00 in Moscow; the evening, and with it registration, runs until 06:00 the next morning.
        val evening = event("e", "2026-03-10T16:00:00Z")
        assertTrue(evening.acceptsRegistration(Instant.parse("2026-03-11T02:59:00Z")))
        assertFalse(evening.acceptsRegistration(Instant.parse("2026-03-11T03:01:00Z")))
        assertFalse(evening.copy(registrationEnabled = false).acceptsRegistration(Instant.parse("2026-03-10T10:00:00Z")))
        assertFalse(evening.copy(status = "cancelled").acceptsRegistration(Instant.parse("2026-03-10T10:00:00Z")))
        // Arrival defaults to an hour after the start; times after midnight belong to the same evening.
        assertEquals("20:00", AndroidArrivalTime.defaultTime(evening))
        assertEquals("00:30", EventRegistrationPolicy.defaultArrival(23 * 60 + 30))
        assertEquals("05:59", EventRegistrationPolicy.defaultArrival(5 * 60))
        assertTrue(AndroidArrivalTime.isAllowed(evening, "01:15"))
        assertTrue(AndroidArrivalTime.isAllowed(evening, null))
        assertFalse(AndroidArrivalTime.isAllowed(evening, "18:30"))
        assertFalse(AndroidArrivalTime.isAllowed(evening, "7:30"))

        fun input(status: String = "scheduled", nickname: String = "Анна", arrival: String? = null) =
            RegistrationInput("e", "user:1", nickname, arrival, status, true, 0L, 1L, 19 * 60, true)
        assertEquals(RegistrationIssue.NONE, EventRegistrationPolicy.validate(input(arrival = "21:00"), RegistrationAction.JOIN))
        assertEquals(RegistrationIssue.CLOSED, EventRegistrationPolicy.validate(input(status = "cancelled", nickname = " "), RegistrationAction.JOIN))
        assertEquals(RegistrationIssue.NICKNAME_REQUIRED, EventRegistrationPolicy.validate(input(nickname = " "), RegistrationAction.JOIN))
        assertEquals(RegistrationIssue.ARRIVAL_INVALID, EventRegistrationPolicy.validate(input(arrival = "18:00"), RegistrationAction.JOIN))
        assertEquals(RegistrationIssue.NONE, EventRegistrationPolicy.validate(input(status = "cancelled"), RegistrationAction.CANCEL))
        assertEquals(RegistrationIssue.CLOSED, EventRegistrationPolicy.failure(409, "registration_closed"))
        assertEquals(RegistrationIssue.REJECTED, EventRegistrationPolicy.failure(409, "already_registered"))
        assertEquals(RegistrationIssue.CONNECTION, EventRegistrationPolicy.failure(503, ""))
    }
}
