/*
 * Turns payload strings into events, merges event lists in the order LiveEventPolicy picks, and
 * streams events after a given sequence.
 */
package app.velvilin.android.network

import app.velvilin.client.live.LiveEventPolicy
import org.json.JSONObject

val DefaultLiveEventStream: (String, Int, (AndroidLiveEvent) -> Unit) -> Unit = ::streamLiveEvents

fun parseLiveEventPayload(payload: String): AndroidLiveEvent? =
    runCatching { parseLiveEvent(JSONObject(payload)) }.getOrNull()

fun mergeLiveEventLists(
    existing: List<AndroidLiveEvent>,
    incoming: List<AndroidLiveEvent>,
): List<AndroidLiveEvent> {
    // Merged indices point into existing followed by incoming.
    val combined = existing + incoming
    // With two existing events and one incoming, index 2 picks the incoming event.
    return LiveEventPolicy.mergedIndices(existing.map { it.sharedInfo() }, incoming.map { it.sharedInfo() })
        .map { combined[it] }
}

fun mergeLiveEvents(
    existing: List<AndroidLiveEvent>,
    incoming: AndroidLiveEvent,
): List<AndroidLiveEvent> = mergeLiveEventLists(existing, listOf(incoming))

fun streamLiveEvents(
    gameId: String,
    afterSequence: Int,
    onEvent: (AndroidLiveEvent) -> Unit,
) {
    // use closes the connection even if read or onEvent throws.
    AndroidLiveEventConnection(gameId, afterSequence).use { connection ->
        connection.read(onEvent)
    }
}
