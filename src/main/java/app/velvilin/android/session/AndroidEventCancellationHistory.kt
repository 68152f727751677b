/*
 * Per-user store of cancelled evenings: synchronous load, suspending record.
 */
package app.velvilin.android.session

interface AndroidEventCancellationHistory {
    fun load(userId: String): List<CancelledEveningHistoryEntry>
    suspend fun record(userId: String, entry: CancelledEveningHistoryEntry)
}
