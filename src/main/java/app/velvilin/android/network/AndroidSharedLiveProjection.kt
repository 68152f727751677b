/*
 * Converts AndroidLiveEvent values into the shared LiveEventInfo and LiveRecord types. It also
 * hides role details from events while roles are not visible.
 */
package app.velvilin.android.network

import app.velvilin.client.live.LiveEventInfo
import app.velvilin.client.live.LiveEventPolicy
import app.velvilin.client.live.LiveRecord

internal fun AndroidLiveEvent.sharedInfo(): LiveEventInfo {
    return LiveEventInfo(
        id = id,
        gameId = gameId,
        sequence = sequenceNumber,
        occurredAt = (parseLiveEventTimestamp(occurredAt)?.time ?: 0L) / 1_000.0,
        type = eventType,
        phase = phase,
        visibility = rolesVisibleAfterEvent?.let { visible ->
            if (visible) 1 else 0
        } ?: -1,
        visibilityText = text.ifBlank { publicText },
    )
}

internal fun AndroidLiveEvent.sharedRecord(): LiveRecord<AndroidLiveEvent> =
    LiveRecord(this, sharedInfo())

internal fun roleSafeLiveEvents(
    events: List<AndroidLiveEvent>,
    rolesVisible: Boolean,
): List<AndroidLiveEvent> {
    // While roles are visible the same list comes back unchanged. Otherwise each event is copied
    // with its text taken from LiveEventPolicy.displayText and its flag forced to false.
    if (rolesVisible) return events
    return events.map { event ->
        event.copy(
            text = LiveEventPolicy.displayText(
                rolesVisible = false,
                text = event.text,
                publicText = event.publicText,
            ),
            rolesVisibleAfterEvent = false,
        )
    }
}
