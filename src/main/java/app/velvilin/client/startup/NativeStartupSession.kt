/*
 * Coordinates one core load and two deferred loads for a single identity, each backed by its own
 * ResourceSession. beginCore resets everything and must run first. Completing core records
 * coreVerified and the player id, which then gate beginDeferred through NativeStartupPolicy. Each
 * returned request comes back through complete, fail or cancel, where accepts rejects requests for
 * another identity or ones their ResourceSession no longer treats as current. State is an
 * immutable snapshot replaced on every successful transition.
 */
package app.velvilin.client.startup

import app.velvilin.client.resources.ResourcePhase
import app.velvilin.client.resources.ResourceSession

class NativeStartupSession {
    /**
     * Identity of the latest reset; requests for any other identity are refused.
     */
    private var identity: NativeStartupIdentity? = null
    private val core = ResourceSession<String>(1)
    private val enrichment = ResourceSession<String>(1)
    private val progress = ResourceSession<String>(1)
    var state: NativeStartupState = NativeStartupState()
        private set

    fun beginCore(identity: NativeStartupIdentity): NativeStartupRequest {
        reset(identity)
        // reset has just cleared core, so a null here throws instead of yielding a request.
        val request = core.begin(identity.key())!!
        return NativeStartupRequest(NativeStartupResource.CORE, identity, null, request)
    }

    fun beginDeferred(
        identity: NativeStartupIdentity,
        resource: NativeStartupResource,
        playerId: String?,
        force: Boolean = false,
    ): NativeStartupRequest? {
        // Core starts only through beginCore, and a stale identity cannot start deferred work.
        if (resource == NativeStartupResource.CORE || this.identity != identity) return null
        val normalizedPlayerId = playerId?.trim()?.takeIf { it.isNotEmpty() }
        // The player must match the one core reported, ignoring case and surrounding blanks; both
        // absent also match.
        if (!state.playerId.samePlayer(normalizedPlayerId)) return null
        if (!NativeStartupPolicy.mayStartDeferred(
                resource,
                state.coreVerified,
                isAuthenticated = true,
                normalizedPlayerId,
            )
        ) return null
        val owner = owner(resource)
        // Only one load per resource runs at a time, and a loaded resource restarts only with
        // force.
        if (owner.state.phase == ResourcePhase.LOADING) return null
        if (!force && owner.state.phase == ResourcePhase.LOADED) return null
        val request = owner.begin(identity.key()) ?: return null
        return NativeStartupRequest(resource, identity, normalizedPlayerId, request)
    }

    fun accepts(request: NativeStartupRequest, currentIdentity: NativeStartupIdentity): Boolean =
        identity == currentIdentity &&
            request.identity == currentIdentity &&
            owner(request.resource).isCurrent(request.request)

    fun completeCore(request: NativeStartupRequest, playerId: String?): Boolean {
        // Passing the request's own identity still checks it against the session's identity.
        if (request.resource != NativeStartupResource.CORE || !accepts(request, request.identity)) return false
        val normalizedPlayerId = playerId?.trim()?.takeIf { it.isNotEmpty() }
        // A missing player id is stored in the core session as an empty string, while state keeps
        // null.
        if (!core.complete(request.request, normalizedPlayerId.orEmpty())) return false
        // A fresh core result clears both deferred flags.
        state = state.copy(
            coreVerified = true,
            enrichmentReady = false,
            progressReady = false,
            playerId = normalizedPlayerId,
        )
        return true
    }

    fun completeLegacyCore(request: NativeStartupRequest, playerId: String?): Boolean {
        if (!completeCore(request, playerId)) return false
        // A legacy core result counts as already including enrichment.
        state = state.copy(enrichmentReady = true)
        return true
    }

    fun complete(request: NativeStartupRequest, returnedPlayerId: String?): Boolean {
        if (request.resource == NativeStartupResource.CORE || !accepts(request, request.identity)) return false
        // The returned player id must match the one the request started with, so "Ab " matches
        // "ab".
        if (!returnedPlayerId.samePlayer(request.playerId)) return false
        if (!owner(request.resource).complete(request.request, "ready")) return false
        state = when (request.resource) {
            NativeStartupResource.CORE -> state
            NativeStartupResource.ENRICHMENT -> state.copy(enrichmentReady = true)
            NativeStartupResource.PROGRESS -> state.copy(progressReady = true)
        }
        return true
    }

    /**
     * Only a failed core load wipes state; deferred failures keep coreVerified and the player id.
     */
    fun fail(request: NativeStartupRequest): Boolean =
        (accepts(request, request.identity) && owner(request.resource).fail(request.request)).also { succeeded ->
            if (succeeded && request.resource == NativeStartupResource.CORE) state = NativeStartupState()
        }

    fun cancel(request: NativeStartupRequest): Boolean =
        accepts(request, request.identity) && owner(request.resource).cancel(request.request)

    /**
     * After switching to a new identity, requests that carry the previous identity stop being
     * accepted.
     */
    fun reset(identity: NativeStartupIdentity) {
        this.identity = identity
        core.clear()
        enrichment.clear()
        progress.clear()
        state = NativeStartupState()
    }

    private fun owner(resource: NativeStartupResource): ResourceSession<String> = when (resource) {
        NativeStartupResource.CORE -> core
        NativeStartupResource.ENRICHMENT -> enrichment
        NativeStartupResource.PROGRESS -> progress
    }

    /**
     * Key handed to ResourceSession: account "a" with revision 3 gives "a:3".
     */
    private fun NativeStartupIdentity.key() = "$accountId:$revision"

    private fun String?.samePlayer(other: String?): Boolean {
        val first = this?.trim()?.takeIf { it.isNotEmpty() }
        val second = other?.trim()?.takeIf { it.isNotEmpty() }
        // Two absent ids match, but an absent id never matches a present one.
        return if (first == null || second == null) first == null && second == null
        else first.equals(second, ignoreCase = true)
    }
}
