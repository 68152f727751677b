/*
 * A caller starts a write with begin and passes the returned request to finish when it completes.
 * For a request that was cancelled or superseded, finish returns false, so its result can be
 * ignored.
 */
package app.velvilin.client.profile

/**
 * Tracks the single active profile write. Changing the owner or cancelling
 * bumps the generation, so earlier requests are no longer recognized as current.
 */
internal class ProfileEditSession {
    private var owner: String? = null
    private var generation = 0L
    private var active: ProfileEditRequest? = null

    val busy: Boolean get() = active != null
    val activeOperation: ProfileMutation? get() = active?.operation

    fun synchronizeOwner(value: String) {
        if (owner != value) {
            owner = value
            cancel()
        }
    }

    /**
     * Returns null while another write is active. A change of owner first cancels that write, so
     * the new owner can start at once.
     */
    fun begin(owner: String, operation: ProfileMutation): ProfileEditRequest? {
        synchronizeOwner(owner)
        if (busy) return null
        generation += 1
        return ProfileEditRequest(generation, operation).also { active = it }
    }

    /**
     * Identity and generation must both match, so a request made before a cancel never counts as
     * current.
     */
    fun isCurrent(request: ProfileEditRequest): Boolean =
        active === request && request.generation == generation

    fun finish(request: ProfileEditRequest): Boolean {
        if (!isCurrent(request)) return false
        active = null
        return true
    }

    fun cancel() {
        generation += 1
        active = null
    }
}
