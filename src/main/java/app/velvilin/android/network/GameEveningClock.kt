/*
 * Groups instants into game evenings that run until 06:00 local time the next morning, in a named
 * zone. belongsToCurrentNight compares the evening of an ISO instant with the evening of now, and
 * endMillis gives the 06:00 that closes a start's evening.
 */
package app.velvilin.android.network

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
