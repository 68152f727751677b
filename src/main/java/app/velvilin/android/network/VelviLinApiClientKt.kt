/*
 * Builds the JSON body for saving a game and provides a null-tolerant integer reader used when
 * parsing game lists.
 */
@file:JvmName("VelviLinApiClientKt")

package app.velvilin.android.network

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaSnapshotCodec
import org.json.JSONObject

/**
 * The codec's text is parsed back into a JSONObject so the snapshot nests as an object rather than
 * a quoted string. The runtime and broadcast sections are added only when their arguments are
 * non-null.
 */
internal fun gameSavePayload(
    snapshot: SportsMafiaGameSnapshot,
    ownerUserId: String,
    broadcast: VelviLinGameBroadcast?,
    broadcastRuntime: VelviLinBroadcastRuntime? = null,
): JSONObject = JSONObject()
    .put("ownerUserId", ownerUserId)
    .put("snapshot", JSONObject(SportsMafiaSnapshotCodec.encodeSnapshot(snapshot)))
    .apply {
        broadcastRuntime?.let { runtime ->
            put(
                "broadcastRuntime",
                JSONObject()
                    .put("protocolVersion", runtime.protocolVersion)
                    .put("updateId", runtime.updateId)
                    .put("writerEpoch", runtime.writerEpoch)
                    .put("clientRuntimeRevision", runtime.clientRuntimeRevision)
                    .put("speechInstanceId", runtime.speechInstanceId)
                    .put("speakerId", runtime.speakerId)
                    .put("remainingAtAnchorMs", runtime.remainingAtAnchorMs)
                    .put("paused", runtime.paused)
                    .put("capturedAtMs", runtime.capturedAtMs)
                    .put("clockUncertaintyMs", runtime.clockUncertaintyMs),
            )
        }
        // When a broadcast is given, isPublicLive is always true and clubId is always put. The
        // other three fields are written only when set.
        if (broadcast != null) {
            put(
                "broadcast",
                JSONObject()
                    .put("isPublicLive", true)
                    .also { payload -> broadcast.gameEventId?.let { payload.put("gameEventId", it) } }
                    .put("clubId", broadcast.clubId)
                    .also { payload -> broadcast.liveStatus?.let { payload.put("liveStatus", it) } }
                    .also { payload ->
                        broadcast.rolesVisibleToViewers?.let { payload.put("rolesVisibleToViewers", it) }
                    },
            )
        }
    }

/**
 * A missing key or an explicit JSON null gives null instead of an exception. A non-numeric value
 * still throws from getInt.
 */
internal fun JSONObject.getIntOrNull(name: String): Int? = if (has(name) && !isNull(name)) getInt(name) else null
