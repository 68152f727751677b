/*
 * Holds the stored sync state of one judge's game: the latest snapshot and its revision, status
 * and role-visibility patch, queued live events, and flags for what the server has not yet
 * confirmed.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

internal data class AndroidJudgeSyncEntry(
    val owner: String,
    val gameId: String,
    val snapshot: SportsMafiaGameSnapshot? = null,
    val revision: Long = 0,
    val snapshotPending: Boolean = false,
    val status: String = "live",
    val rolesVisible: Boolean = true,
    val patchRevision: Long = 0,
    val patchPending: Boolean = false,
    val deletePending: Boolean = false,
    val sequence: Int = 0,
    val events: List<AndroidJudgeLiveEvent> = emptyList(),
) {
    val pending: Boolean
        get() = deletePending || snapshotPending || patchPending || events.isNotEmpty()
}
