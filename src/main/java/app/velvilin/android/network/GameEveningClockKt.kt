/*
 * Decides whether an event is still upcoming by comparing the end time from
 * GameEveningClock.endMillis with now; registration checks and list filtering build on that test.
 */
@file:JvmName("AndroidUpcomingEventClockKt")

package app.velvilin.android.network

import java.time.Instant

/**
 * Any thrown error, such as an unparseable scheduledAt, makes the event count as not upcoming.
 */
fun AndroidUpcomingEvent.isUpcoming(now: Instant = Instant.now()): Boolean = runCatching {
    status == "scheduled" && GameEveningClock.endMillis(Instant.parse(scheduledAt).toEpochMilli(), timezone) > now.toEpochMilli()
}.getOrDefault(false)

fun AndroidUpcomingEvent.acceptsRegistration(now: Instant = Instant.now()): Boolean =
    registrationEnabled && isUpcoming(now)

fun AndroidUpcomingEvent.eveningEnd(): Instant? = runCatching {
    Instant.ofEpochMilli(GameEveningClock.endMillis(Instant.parse(scheduledAt).toEpochMilli(), timezone))
}.getOrNull()

fun List<AndroidUpcomingEvent>.upcomingAt(now: Instant = Instant.now()): List<AndroidUpcomingEvent> =
    filter { it.isUpcoming(now) }
