/*
 * Builds judge roster rows from event registrations. Each row has a trimmed nickname and a player
 * id looked up by registration id. The event overload passes the event's registrations and id map
 * to the list-based builder.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.client.events.RegistrationMember

data class AndroidJudgeEventRosterEntry(
    val registrationId: String,
    val nickname: String,
    val playerId: String?,
) {
    companion object {
        fun from(event: AndroidUpcomingEvent): List<AndroidJudgeEventRosterEntry> {
            return from(
                registrations = event.registrationMembers,
                playerIdsByRegistrationId = event.registrationPlayerIdsById
            )
        }

        fun from(
            registrations: List<RegistrationMember>,
            playerIdsByRegistrationId: Map<String, String>
        ): List<AndroidJudgeEventRosterEntry> {
            return registrations.mapNotNull { registration ->
                val nickname = registration.nickname.trim()
                if (nickname.isBlank()) {
                    // Registrations whose nickname is blank after trimming are left out, so the
                    // result can be shorter than the input while keeping its order.
                    return@mapNotNull null
                }
                // A missing or whitespace-only player id becomes null, while an id of " p1 " is
                // stored as "p1".
                AndroidJudgeEventRosterEntry(
                    registrationId = registration.id,
                    nickname = nickname,
                    playerId = playerIdsByRegistrationId[registration.id]?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
        }
    }
}
