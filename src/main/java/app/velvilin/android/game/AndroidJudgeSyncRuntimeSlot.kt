/*
 * Holds at most one active judge sync and the user it was made for. replace stops the old sync
 * before building and resuming the new one, and resume reuses the current sync only when the owner
 * still matches.
 */
package app.velvilin.android.game

internal class AndroidJudgeSyncRuntimeSlot {
    private var account: String? = null
    private var active: AndroidJudgeRemoteSync? = null

    val hasOwner: Boolean
        get() = active != null

    fun replace(
        owner: String?,
        create: () -> AndroidJudgeRemoteSync,
    ): AndroidJudgeRemoteSync {
        active?.stop()
        val sync = create()
        active = sync
        account = owner
        sync.resume()
        return sync
    }

    fun resume(
        owner: String?,
        create: () -> AndroidJudgeRemoteSync,
    ) {
        if (active == null || account != owner) {
            replace(owner, create)
            return
        }
        active?.resume()
    }
}
