/*
 * Filters upcoming events by optional city, club and day: each event becomes a discovery row and
 * the shared discovery policy returns the positions of the rows that match.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.eventDayKey
import app.velvilin.client.events.EventDiscoveryPolicy
import app.velvilin.client.events.EventDiscoveryRow

internal fun List<AndroidUpcomingEvent>.matchingDiscovery(
    city: String? = null,
    club: String? = null,
    day: String? = null,
): List<AndroidUpcomingEvent> {
    val rows = map { event ->
        EventDiscoveryRow(
            event.id,
            cityKey(event.city),
            event.club,
            eventDayKey(event.scheduledAt),
            0.0,
            "",
        )
    }
    val indices = EventDiscoveryPolicy.indices(
        rows,
        city,
        club,
        day,
        null,
        false,
    )
    // The rows were built in the receiver's order, so each returned index picks out the same
    // event.
    return indices.map { get(it) }
}
