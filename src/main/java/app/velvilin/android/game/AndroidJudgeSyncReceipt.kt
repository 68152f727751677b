/*
 * Records saved snapshot, patch and delete flags, event ids and an optional error; the defaults
 * mean nothing was saved.
 */
package app.velvilin.android.game

internal data class AndroidJudgeSyncReceipt(
    val snapshotSaved: Boolean = false,
    val patchSaved: Boolean = false,
    val deleteSaved: Boolean = false,
    val eventIds: Set<String> = emptySet(),
    val error: Throwable? = null
)
