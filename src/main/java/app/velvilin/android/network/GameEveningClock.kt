/*
 * Groups instants into game evenings that run until 06:00 local time the next morning, in a named
 * zone. belongsToCurrentNight compares the evening of an ISO instant with the evening of now, and
 * endMillis gives the 06:00 that closes a start's evening.
 */
package app.velvilin.android.network

import app.velvilin.client.events.EventRegistrationPolicy
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object GameEveningClock {
    /**
     * Unknown or malformed zone IDs fall back to a fixed zone instead of throwing.
     */
    private fun zone(timezone: String) = runCatching { ZoneId.of(timezone) }
        .getOrDefault(ZoneId.of("Europe/Moscow"))

    // Times before 06:00 count as part of the previous evening.
    private fun day(instant: Instant, timezone: String): LocalDate =
        instant.atZone(zone(timezone)).let {
            if (it.hour < 6) it.toLocalDate().minusDays(1) else it.toLocalDate()
        }

    fun belongsToCurrentNight(
        start: String,
        timezone: String,
        now: Instant = Instant.now(),
    ): Boolean = runCatching {
        // An unparsable start gives false.
        day(Instant.parse(start), timezone) == day(now, timezone)
    }.getOrDefault(false)

    fun endMillis(startMillis: Long, timezone: String): Long {
        val start = Instant.ofEpochMilli(startMillis)
        // A start at 23:00 on the 5th ends at 06:00 on the 6th, and a start at 02:00 on the 6th
        // also counts as the 5th and ends at the same time.
        return day(start, timezone).plusDays(1).atTime(6, 0)
            .atZone(zone(timezone)).toInstant().toEpochMilli()
    }
}

/**
 * Passes scheduled events, and cancelled events the viewer holds a registration for, whose evening
 * ends after now. For example, a cancelled event with a blank viewerRegistrationId is false, and
 * an unparsable scheduledAt is false too.
 */
internal fun AndroidUpcomingEvent.isUpcoming(now: Instant = Instant.now()): Boolean = runCatching {
    (status == "scheduled" || (status == "cancelled" && viewerRegistrationId.isNotBlank()))
        && GameEveningClock.endMillis(Instant.parse(scheduledAt).toEpochMilli(), timezone) > now.toEpochMilli()
}.getOrDefault(false)

/**
 * Registration gate: delegates to [EventRegistrationPolicy] with the club-evening end
 * (or 0 when it can't be computed) as the closing time.
 */
internal fun AndroidUpcomingEvent.acceptsRegistration(now: Instant = Instant.now()): Boolean =
    EventRegistrationPolicy.accepts(
        status = status,
        enabled = registrationEnabled,
        nowMillis = now.toEpochMilli(),
        eveningEndMillis = eveningEnd()?.toEpochMilli() ?: 0L,
    )

/** Returns the club-evening end, or null when it can't be computed. */
internal fun AndroidUpcomingEvent.eveningEnd(): Instant? = runCatching {
    Instant.ofEpochMilli(GameEveningClock.endMillis(Instant.parse(scheduledAt).toEpochMilli(), timezone))
}.getOrNull()

/**
 * All events are judged against one shared now, so a single call cannot split them at a moving
 * clock edge.
 */
internal fun List<AndroidUpcomingEvent>.upcomingAt(now: Instant = Instant.now()): List<AndroidUpcomingEvent> =
    filter { it.isUpcoming(now) }
