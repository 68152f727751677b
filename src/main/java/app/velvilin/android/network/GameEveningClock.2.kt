/*
 * Decides whether an upcoming event is still worth showing and whether it takes registrations,
 * measuring both against the club-evening end that GameEveningClock derives from the scheduled
 * start and timezone. Any date or clock failure counts as "not upcoming" or "no end".
 */
package app.velvilin.android.network

import app.velvilin.client.events.EventRegistrationPolicy
import java.time.Instant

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
        gameEndMillis = eveningEnd()?.toEpochMilli() ?: 0L,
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
