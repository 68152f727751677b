/*
 * An empty cancellation history: load always returns an empty list, and record discards every
 * entry.
 */
package app.velvilin.android.session

object EmptyAndroidEventCancellationHistory : AndroidEventCancellationHistory {
    override fun load(userId: String): List<CancelledEveningHistoryEntry> = emptyList()
    override suspend fun record(userId: String, entry: CancelledEveningHistoryEntry) = Unit
}
