/*
 * Pure helpers for the Judge outbox: which events remain after acknowledgement, the retry backoff
 * delay, and whether a late acknowledgement still matches the owner and revision.
 */
package app.velvilin.client.judge

/** Stateless rules for the local Judge outbox and live-game reconciliation. */
object JudgeQueuePolicy {
    fun remainingEventIndices(
        currentIds: List<String>,
        acknowledgedIds: List<String>,
    ): List<Int> {
        val acknowledged = acknowledgedIds.toSet()
        return currentIds.indices.filterNot { index ->
            currentIds[index] in acknowledged
        }
    }

    fun retryDelayMillis(failures: Int): Long {
        // The delay doubles from one second: one failure or fewer gives 1000 ms, three give 4000,
        // and six or more give 32000, which is capped to 30000.
        val exponent = (failures - 1).coerceIn(0, 5)
        return (1_000L shl exponent).coerceAtMost(30_000L)
    }

    /**
     * A late acknowledgement is valid only for the same authenticated owner
     * and the exact revision that was delivered.
     */
    fun acknowledges(
        currentOwner: String,
        sentOwner: String,
        currentRevision: String,
        sentRevision: String,
        delivered: Boolean,
    ): Boolean =
        delivered &&
            currentOwner == sentOwner &&
            currentRevision == sentRevision
}
