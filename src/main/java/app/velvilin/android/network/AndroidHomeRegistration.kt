/*
 * Updates the cached upcoming events after the viewer joins or leaves one. The target event's
 * roster comes from its stored members, or is rebuilt when there are none. It is then passed to
 * RegistrationRoster.apply along with a member that describes the viewer. Every derived field of
 * the copy is recomputed from the members and count that apply returns.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationMember
import app.velvilin.client.events.RegistrationRoster

/**
 * Toggles one home event locally after a join/leave: when the event has
 * no roster, one is rebuilt from its registered app user ids and going
 * names; the change is applied via [RegistrationRoster], and the count,
 * registered user ids, viewer state, going names, arrival times and
 * roster are updated from the result. Other events are returned as is.
 */
fun applyHomeRegistration(
    events: List<AndroidUpcomingEvent>,
    eventId: String,
    userId: String,
    joining: Boolean,
    nickname: String = "",
    arrivalTime: String? = null,
    receiptId: String = "",
): List<AndroidUpcomingEvent> = events.map { item ->
    if (item.id != eventId) return@map item
    // Rebuilt members use ids of the form app:<userId> and guest:<name>, the same scheme as the
    // viewer's fallback id below.
    val roster = item.registrationMembers.ifEmpty {
        buildList {
            // Only the viewer's own app entry gets a nickname. Other app users get an empty one,
            // so they are filtered out of the recomputed going list.
            for (rosterUserId in item.registeredUserIds) {
                add(
                    RegistrationMember(
                        id = "app:$rosterUserId",
                        appUserId = rosterUserId,
                        nickname = if (rosterUserId == userId) nickname else "",
                    ),
                )
            }
            for (guestName in item.going) {
                // The viewer's own nickname is already covered by their
                // app entry when they are registered by id.
                if (guestName == nickname &&
                    item.registeredUserIds.contains(userId)
                ) {
                    continue
                }
                add(
                    RegistrationMember(
                        id = "guest:$guestName",
                        appUserId = null,
                        nickname = guestName,
                    ),
                )
            }
        }
    }
    // A non-blank receipt id is used as is. Otherwise the id is app:<userId>, or guest:<nickname>
    // for an anonymous viewer; for example, userId "42" gives app:42.
    val receiptIdKey = receiptId.ifBlank {
        if (userId.isNotBlank()) "app:$userId" else "guest:$nickname"
    }
    val me = RegistrationMember(
        id = receiptIdKey,
        appUserId = userId.takeIf(String::isNotBlank),
        nickname = nickname,
    )
    val next =
        RegistrationRoster.apply(roster, item.registrationCount, me, joining)
    item.copy(
        registrationCount = next.count,
        registeredUserIds =
        next.members.mapNotNull(RegistrationMember::appUserId).distinct(),
        viewerAppUserId = userId.ifBlank { item.viewerAppUserId },
        viewerRegistrationId = when {
            // Leaving always clears the viewer's registration id.
            joining && userId.isNotBlank() -> me.id
            // Anonymous joins keep the current registration id.
            joining -> item.viewerRegistrationId
            else -> ""
        },
        going = next.members.map(RegistrationMember::nickname).filter(String::isNotBlank),
        arrivalTimes = when {
            // Arrival times are keyed by nickname. Leaving, or joining without a time, removes
            // that nickname's entry.
            joining && arrivalTime != null -> item.arrivalTimes + (nickname to arrivalTime)
            else -> item.arrivalTimes - nickname
        },
        registrationMembers = next.members,
    )
}
