/*
 * Lists the three placements available to a home route.
 *
 * Decides where the home screen puts the route: an explicit top request wins, and no event or an
 * inactive evening puts it after progress. Otherwise the game's date and end time, read in the
 * event's timezone, choose between top and after the summary.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.eveningEnd
import java.time.Instant
import java.time.ZoneId

internal enum class AndroidHomeRoutePlacement { Top, AfterSummary, AfterProgress }

/**
 * Место маршрута на главной: при isTop — сверху; без активного вечера — после прогресса;
 * в день игры или пока начавшийся ранее вечер ещё идёт — сверху; иначе — после сводки.
 */
internal fun androidHomeRoutePlacement(
    event: AndroidUpcomingEvent?,
    eveningActive: Boolean,
    isTop: Boolean,
    now: Instant,
): AndroidHomeRoutePlacement {
    if (isTop) {
        return AndroidHomeRoutePlacement.Top
    }
    if (!eveningActive || event == null) {
        return AndroidHomeRoutePlacement.AfterProgress
    }
    // Any failure inside, such as an unparsable scheduledAt, gives false and so AfterSummary.
    val onGameDay = runCatching {
        // A missing or invalid zone id falls back to Europe/Moscow rather than failing the whole
        // check.
        val zone = runCatching { ZoneId.of(event.timezone) }.getOrElse { ZoneId.of("Europe/Moscow") }
        val start = Instant.parse(event.scheduledAt)
        val today = now.atZone(zone).toLocalDate()
        val gameDay = start.atZone(zone).toLocalDate()
        if (gameDay == today) {
            return@runCatching true
        }
        // Reached only when the game falls on another day: a future start gives false, and a past
        // start stays on top only until eveningEnd.
        if (start > now) {
            return@runCatching false
        }
        val end = event.eveningEnd()
        end != null && now < end
    }.getOrDefault(false)

    return if (onGameDay) {
        AndroidHomeRoutePlacement.Top
    } else {
        AndroidHomeRoutePlacement.AfterSummary
    }
}
