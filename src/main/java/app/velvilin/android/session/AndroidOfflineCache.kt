/*
 * Caches raw response bodies per screen key in a private preferences file and keeps a local set of
 * cancelled event ids. Reading the events key removes those ids from the cached JSON, so the
 * stored body itself stays unchanged.
 */
package app.velvilin.android.session

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AndroidOfflineCache(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(key: String, body: String) {
        prefs.edit().putString(key, body).apply()
    }

    fun load(key: String): String? {
        val body = prefs.getString(key, null)?.takeIf(String::isNotBlank) ?: return null
        return if (key == Events) {
            hideCancelledEventRows(body, prefs.getStringSet(CancelledEvents, emptySet()).orEmpty())
        } else body
    }

    fun hideCancelledEvent(id: String) {
        // The lock serializes the read-modify-write of the set so that concurrent calls don't lose
        // an id, and commit() finishes the write before the lock is released.
        synchronized(prefs) {
            val cancelled = prefs.getStringSet(CancelledEvents, emptySet()).orEmpty().toSet() + id
            prefs.edit().putStringSet(CancelledEvents, cancelled).commit()
        }
    }

    companion object {
        const val Live = "live"
        const val Events = "events"
        const val Training = "training"
        const val Tasks = "training-tasks"
        const val Profile = "profile"
        const val Stats = "stats"
        private const val CancelledEvents = "cancelled-events"
        private const val PREFS = "velvilin.offline"
    }
}

/**
 * Drops the rows of the body's "events" array whose id was cancelled on this device.
 */
private fun hideCancelledEventRows(body: String, cancelledIds: Set<String>): String {
    if (cancelledIds.isEmpty()) return body
    val root = JSONObject(body)
    val events = root.optJSONArray("events") ?: return body
    val kept = JSONArray()
    for (index in 0 until events.length()) {
        val row = events.opt(index)
        // Rows that aren't objects give null and are kept. For example, with cancelled ids {"7"},
        // the row {"id":"7"} is dropped and {"id":"8"} is kept.
        if ((row as? JSONObject)?.optString("id") !in cancelledIds) kept.put(row)
    }
    return root.put("events", kept).toString()
}
