/*
 * Builds arrival-time text and checks for event rosters and registration. Event start times are
 * converted into the event's own zone, falling back to Europe/Moscow. The local start, as minutes
 * after midnight, is then passed to EventRegistrationPolicy.
 */
package app.velvilin.android.network

import app.velvilin.client.events.EventRegistrationPolicy
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

object AndroidArrivalTime {
    fun rosterSubtitle(time: String?, intent: String?, goMafiaElo: Double?): String? =
        when {
            !time.isNullOrBlank() -> "К $time"
            intent == "late" -> "Опоздает"
            intent == "on_time" -> "К началу"
            goMafiaElo != null && goMafiaElo.isFinite() && goMafiaElo > 0 -> "ELO ${String.format(Locale.ROOT, "%.0f", goMafiaElo)}"
            else -> null
        }

    fun label(value: String?): String =
        value?.let { "К $it" } ?: "К началу"

    fun rosterArrival(registrationId: String?, arrivalsById: Map<String, AndroidRegistrationArrival>, nickname: String, legacyTimesByNickname: Map<String, String>): AndroidRegistrationArrival =
        if (registrationId != null) arrivalsById[registrationId] ?: AndroidRegistrationArrival(null, null) else AndroidRegistrationArrival(legacyTimesByNickname[nickname], null)

    fun isAllowed(event: AndroidUpcomingEvent, value: String?): Boolean {
        val zone = runCatching { ZoneId.of(event.timezone) }.getOrDefault(ZoneId.of("Europe/Moscow"))
        // An unparseable scheduledAt makes the arrival not allowed.
        val scheduled = runCatching { Instant.parse(event.scheduledAt).atZone(zone) }.getOrNull() ?: return false
        // For example, a start at 19:30 local time is passed as 1170.
        return EventRegistrationPolicy.arrivalAllowed(scheduled.hour * 60 + scheduled.minute, value)
    }

    fun defaultTime(event: AndroidUpcomingEvent): String {
        val zone = runCatching { ZoneId.of(event.timezone) }.getOrDefault(ZoneId.of("Europe/Moscow"))
        // Unlike isAllowed, this throws when scheduledAt cannot be parsed.
        val scheduled = Instant.parse(event.scheduledAt).atZone(zone)
        return EventRegistrationPolicy.defaultArrival(scheduled.hour * 60 + scheduled.minute)
    }
}
