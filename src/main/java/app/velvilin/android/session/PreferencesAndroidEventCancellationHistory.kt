/*
 * Stores each user's cancelled-evening history in private shared preferences. The history is kept
 * as one encoded string under the lowercased user id, so ids that differ only in case share a
 * history. record rereads the stored list before it writes the new one.
 */
package app.velvilin.android.session

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreferencesAndroidEventCancellationHistory(
    context: Context,
    name: String = "velvilin.cancelledEvenings.v1",
) : AndroidEventCancellationHistory {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    override fun load(userId: String): List<CancelledEveningHistoryEntry> {
        // Blank ids are never read or written, and load returns an empty list for them.
        if (userId.isBlank()) return emptyList()
        return decodeCancelledEveningHistory(prefs.getString(userId.lowercase(), null))
    }

    override suspend fun record(userId: String, entry: CancelledEveningHistoryEntry) = withContext(Dispatchers.IO) {
        if (userId.isBlank()) return@withContext
        // Locking on prefs keeps the read-modify-write whole against other record calls that use
        // this object. commit writes synchronously, and a false result makes check throw.
        synchronized(prefs) {
            // The new entry goes first and replaces any earlier entry with the same id.
            val entries = listOf(entry) + load(userId).filterNot { it.id == entry.id }
            val saved = prefs.edit().putString(userId.lowercase(), encodeCancelledEveningHistory(entries)).commit()
            check(saved) { "history_save_failed" }
        }
    }
}
