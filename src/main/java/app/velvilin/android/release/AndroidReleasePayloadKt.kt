/*
 * Parses release JSON into an AndroidReleasePayload. A missing field or a wrong type throws
 * JSONException. The live source catches this, treating a bad response as a failed fetch and a bad
 * cached copy as no cache.
 */
@file:JvmName("AndroidReleasePayloadKt")

package app.velvilin.android.release

import org.json.JSONObject

internal fun parseAndroidReleasePayload(raw: String): AndroidReleasePayload {
  val root = JSONObject(raw)
  val release = root.getJSONObject("release")
  val notesArray = release.getJSONArray("notes")
  // At most three notes are taken from the release.
  val notes = buildList {
    // An empty notes array gives an empty notes list, which the planner passes on as
    // hasNotes = false.
    for (index in 0 until minOf(notesArray.length(), 3)) {
      val item = notesArray.getJSONObject(index)
      add(AndroidReleaseNote(title = item.getString("title"), body = item.getString("body")))
    }
  }
  // Only exact lowercase "soft" and "force" are recognized. Any other string, including "Force",
  // maps to None.
  val updateMode = when (root.getString("updateMode")) {
    "soft" -> AndroidUpdateMode.Soft
    "force" -> AndroidUpdateMode.Force
    else -> AndroidUpdateMode.None
  }
  return AndroidReleasePayload(
    releaseId = release.getString("id"),
    releaseVersion = release.getString("version"),
    title = release.getString("title"),
    notes = notes,
    updateMode = updateMode,
    storeUrl = root.getString("storeUrl")
  )
}
