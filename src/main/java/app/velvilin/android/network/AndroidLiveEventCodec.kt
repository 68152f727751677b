/*
 * Serializes live events into one JSON document and hashes that encoding with SHA-256, so equal
 * event lists give equal fingerprints.
 */
package app.velvilin.android.network

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal fun encodeLiveEvents(rows: List<AndroidLiveEvent>): String {
  val events = JSONArray()
  rows.forEach { event ->
    events.put(
      JSONObject()
        .put("id", event.id)
        .put("gameId", event.gameId)
        .put("eventType", event.eventType)
        .put("phase", event.phase)
        .put("occurredAt", event.occurredAt)
        .put("sequenceNumber", event.sequenceNumber)
        .put("publicText", event.publicText)
        .put("text", event.text)
        .put("rolesVisible", event.rolesVisible)
        .put("rolesVisibleAfterEvent", event.rolesVisibleAfterEvent ?: JSONObject.NULL),
    )
  }
  return JSONObject().put("events", events).toString()
}

/**
 * Masking with 0xff makes each signed byte print as two lowercase hex digits, for example -1
 * becomes "ff", giving 64 characters.
 */
internal fun liveEventFingerprint(rows: List<AndroidLiveEvent>): String = MessageDigest
  .getInstance("SHA-256")
  .digest(encodeLiveEvents(rows).toByteArray())
  .joinToString("") { "%02x".format(it.toInt() and 0xff) }
