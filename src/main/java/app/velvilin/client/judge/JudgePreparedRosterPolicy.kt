/*
 * Pure checks for whether a saved prepared snapshot stays usable: only 401, 403, 404 or 410
 * discard it, and it is reused unless the user asked for a manual refresh.
 */
package app.velvilin.client.judge

/** Rules for reusing or replacing a saved prepared live-game snapshot. */
object JudgePreparedRosterPolicy {
    /** Only statuses that prove the saved copy cannot be trusted are fatal. */
    fun invalidatesSavedCopy(status: Int): Boolean =
        status in setOf(401, 403, 404, 410)

    fun ownsSetup(state: String, phase: String?): Boolean =
        state == "yours" && (phase == null || phase == "setup")

    fun useSavedCopy(hasSavedCopy: Boolean, manualRefresh: Boolean): Boolean =
        hasSavedCopy && !manualRefresh
}
