/*
 * Serializes one live event to JSON and posts it to the game's events endpoint, turning any thrown
 * error into a failed Result.
 */
@file:JvmName("AndroidJudgeLivePosterKt")

package app.velvilin.android.game

import app.velvilin.android.network.VelviLinHttp

import org.json.JSONObject

/**
 * Accepts only the 8-4-4-4-12 hex form, in either letter case.
 */
private val liveEventUuid =
    Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/** Отправляет событие в ленту игры; id не в формате UUID и места вне 1..10 не передаются. */
internal fun postAndroidJudgeLiveEvent(
    http: VelviLinHttp,
    gameId: String,
    event: AndroidJudgeLiveEvent,
): Result<Unit> = runCatching {
    val body = JSONObject()
        .put("clientEventId", event.clientEventId)
        .put("eventType", event.eventType)
        .put("phase", event.phase)
        .put("publicText", event.publicText)
        .put("rolesVisible", event.rolesVisible)
        .put("isPublic", true)
        .put("payload", JSONObject())
        .apply {
            // Actor and target ids that do not match are left out of the body rather than sent.
            event.actorId?.takeIf(liveEventUuid::matches)?.let { put("actorSnapshotPlayerId", it) }
            event.targetId?.takeIf(liveEventUuid::matches)?.let { put("targetSnapshotPlayerId", it) }
            event.seatNumber?.takeIf { it in 1..10 }?.let { put("seatNumber", it) }
            // privateText is always present, as JSON null when absent or blank.
            put("privateText", event.privateText?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        }
    http.postJson("/v1/games/$gameId/events", body)
}
