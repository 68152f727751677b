/*
 * Converts a list of judge sync entries to one versioned JSON string and back. Each entry becomes
 * an object with its flags, revisions and sequence, its snapshot as a string from
 * SportsMafiaSnapshotCodec, and an array of its events under short keys. Decoding reads the same
 * keys in the same shape, so a key renamed on one side must also change on the other. Absent
 * optional values are written as JSON null and read back as Kotlin null.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaSnapshotCodec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun encodeJudgeSyncOutbox(entries: List<AndroidJudgeSyncEntry>): String =
    JSONObject().apply {
        put("version", 1)
        put("entries", JSONArray(entries.map { entry ->
            JSONObject().apply {
                put("owner", entry.owner)
                put("gameId", entry.gameId)
                // The snapshot is stored as an encoded string nested inside this JSON, or as JSON
                // null when the entry has none; decoding passes it back through decodeSnapshot.
                put("snapshot", entry.snapshot?.let(SportsMafiaSnapshotCodec::encodeSnapshot) ?: JSONObject.NULL)
                put("revision", entry.revision)
                put("snapshotPending", entry.snapshotPending)
                put("status", entry.status)
                put("rolesVisible", entry.rolesVisible)
                put("patchRevision", entry.patchRevision)
                put("patchPending", entry.patchPending)
                put("deletePending", entry.deletePending)
                put("sequence", entry.sequence)
                put("events", JSONArray(entry.events.map { event ->
                    JSONObject().apply {
                        put("id", event.clientEventId)
                        put("type", event.eventType)
                        put("phase", event.phase)
                        put("actor", event.actorId ?: JSONObject.NULL)
                        put("target", event.targetId ?: JSONObject.NULL)
                        put("seat", event.seatNumber ?: JSONObject.NULL)
                        put("public", event.publicText)
                        put("private", event.privateText ?: JSONObject.NULL)
                        put("rolesVisible", event.rolesVisible)
                    }
                }))
            }
        }))
    }.toString()

@Throws(JSONException::class)
internal fun decodeJudgeSyncOutbox(text: String): List<AndroidJudgeSyncEntry> {
    val root = JSONObject(text)
    // Only version 1 is accepted. Any other number makes require throw IllegalArgumentException
    // rather than the declared JSONException.
    require(root.getInt("version") == 1) { "Unsupported judge outbox version" }
    val array = root.getJSONArray("entries")
    return (0 until array.length()).map { index ->
        val entry = array.getJSONObject(index)
        val events = entry.getJSONArray("events")
        AndroidJudgeSyncEntry(
            owner = entry.getString("owner"),
            gameId = entry.getString("gameId"),
            snapshot = entry.nullableString("snapshot")?.let(SportsMafiaSnapshotCodec::decodeSnapshot),
            revision = entry.getLong("revision"),
            snapshotPending = entry.getBoolean("snapshotPending"),
            status = entry.getString("status"),
            rolesVisible = entry.getBoolean("rolesVisible"),
            patchRevision = entry.getLong("patchRevision"),
            patchPending = entry.getBoolean("patchPending"),
            deletePending = entry.optBoolean("deletePending", false),
            sequence = entry.getInt("sequence"),
            events = (0 until events.length()).map { eventIndex ->
                val event = events.getJSONObject(eventIndex)
                AndroidJudgeLiveEvent(
                    clientEventId = event.getString("id"),
                    eventType = event.getString("type"),
                    phase = event.getString("phase"),
                    actorId = event.nullableString("actor"),
                    targetId = event.nullableString("target"),
                    seatNumber = if (event.isNull("seat")) null else event.getInt("seat"),
                    publicText = event.getString("public"),
                    privateText = event.nullableString("private"),
                    rolesVisible = event.getBoolean("rolesVisible")
                )
            }
        )
    }
}

@Throws(JSONException::class)
private fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else getString(key)
