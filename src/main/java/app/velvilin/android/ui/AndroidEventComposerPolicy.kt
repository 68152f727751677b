/*
 * Holds scheduling and roster rules for composing a new event from a club's existing events and
 * known players. Nicknames are compared only after normalize, and both roster matching and
 * duplicate checks rely on it.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.ComposerConfiguration
import app.velvilin.android.network.ComposerExistingEvent
import app.velvilin.android.network.ComposerKnownPlayer

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object AndroidEventComposerPolicy {
    fun defaultSchedule(
        configuration: ComposerConfiguration,
        now: Instant,
        zone: ZoneId = ZoneId.systemDefault()
    ): LocalDateTime {
        // Takes the time of day of the most recent event, upcoming or past. An event at 20:30
        // gives tomorrow at 20:30 in the zone, and no events gives tomorrow at 19:00.
        val latest = (configuration.upcomingEvents + configuration.pastEvents)
            .maxByOrNull { it.scheduledAt }
        return LocalDateTime.of(
            now.atZone(zone).toLocalDate().plusDays(1),
            latest?.scheduledAt?.atZone(zone)?.toLocalTime() ?: LocalTime.of(19, 0)
        )
    }

    fun latestEvent(configuration: ComposerConfiguration): ComposerExistingEvent? =
        (configuration.upcomingEvents + configuration.pastEvents).maxByOrNull { it.scheduledAt }

    fun reuseRoster(
        event: ComposerExistingEvent,
        players: List<ComposerKnownPlayer>,
        maximum: Int
    ): List<ComposerRosterEntry> {
        // The first player with a given normalized nickname wins.
        val players = players
            .mapNotNull { player ->
                player.preferredNickname?.let { normalize(it) to player }
            }
            .distinctBy { it.first }
            .toMap()
        val entries = mutableListOf<ComposerRosterEntry>()
        val usedIdentities = mutableSetOf<String>()
        val usedProfiles = mutableSetOf<String>()
        for (registration in event.registrations) {
            // A negative maximum is treated as zero, which gives an empty roster.
            if (entries.size >= maximum.coerceAtLeast(0)) break
            val identity = normalize(registration.nickname)
            // Blank nicknames, and nicknames that normalize to an identity already used, are
            // skipped.
            if (identity.isBlank() || identity in usedIdentities) continue
            val profile = players[normalize(registration.nickname)]
            // Unmatched registrations have a null id, which is never added to usedProfiles, so
            // this check never skips them.
            if (profile?.id in usedProfiles) continue
            entries += ComposerRosterEntry(
                playerId = profile?.id,
                nickname = profile?.preferredNickname ?: registration.nickname
            )
            usedIdentities += identity
            profile?.id?.let(usedProfiles::add)
        }
        return entries
    }

    /**
     * Trims, lowercases and collapses runs of whitespace, so "  Don \t Vito " becomes "don vito".
     */
    fun normalize(value: String): String =
        value.trim().lowercase().replace(Regex("\\s+"), " ")
}
