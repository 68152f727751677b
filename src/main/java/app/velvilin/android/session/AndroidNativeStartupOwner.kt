/*
 * Runs native startup in two stages: a core step that sets the observable coreVerified flag, then
 * a deferred background fetch of current-user enrichment. Every decision to begin, complete, fail
 * or drop a step goes through one NativeStartupSession policy, keyed by user id and account
 * revision. acceptFreshCore must run first, and refreshEnrichment does nothing until the core is
 * verified. Fetches run on the IO dispatcher. Their results are checked on the main dispatcher
 * against the live session before applyEnrichment runs. reset clears all of this, and close also
 * cancels the scope.
 */
package app.velvilin.android.session

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.network.AndroidCurrentUserEnrichment
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.client.startup.NativeStartupIdentity
import app.velvilin.client.startup.NativeStartupResource
import app.velvilin.client.startup.NativeStartupSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AndroidNativeStartupOwner(
    private val accountRevision: () -> Long,
    private val currentSession: () -> AndroidSession?,
    private val fetchEnrichment: (String, Boolean) -> Result<AndroidCurrentUserEnrichment>,
    private val applyEnrichment: (AndroidCurrentUserEnrichment) -> Unit,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    /**
     * Compose state, so the UI recomposes when it changes; it is true only after the policy
     * accepted the latest fresh core, and it gates refreshEnrichment.
     */
    val coreVerified = mutableStateOf(false)
    private var policy = NativeStartupSession()
    /**
     * Holds the last launched fetch, so a new core or a reset can cancel it.
     */
    private var enrichmentJob: Job? = null

    fun acceptFreshCore(value: AndroidSession): Job? {
        // Cancelled first so a fetch for an earlier session cannot apply its result after the new
        // core is accepted.
        enrichmentJob?.cancel()
        val identity = NativeStartupIdentity(value.userId, accountRevision())
        val request =
            policy.beginCore(
                identity,
            )
        // Sessions that already carry enrichment use the legacy completion path; all others use
        // the normal path.
        val completed =
            if (value.enrichmentLoaded) {
                policy.completeLegacyCore(request, value.playerId)
            } else {
                policy.completeCore(request, value.playerId)
            }
        coreVerified.value = completed
        // A fetch starts only when the core completed and enrichment is missing: completed=true
        // with enrichmentLoaded=false gives a job, while enrichmentLoaded=true or completed=false
        // gives null.
        return if (completed && !value.enrichmentLoaded) {
            scheduleEnrichment(
                value = value,
                identity = identity,
                force = false,
            )
        } else {
            null
        }
    }

    fun refreshEnrichment(): Job? {
        // Returns null when there is no session or the core is not verified yet; otherwise it asks
        // the policy for a forced fetch.
        val value = currentSession() ?: return null
        if (!coreVerified.value) return null
        return scheduleEnrichment(
            value = value,
            identity = NativeStartupIdentity(value.userId, accountRevision()),
            force = true,
        )
    }

    private fun scheduleEnrichment(
        value: AndroidSession,
        identity: NativeStartupIdentity,
        force: Boolean,
    ): Job? {
        // When the policy declines to start, no coroutine is launched and enrichmentJob keeps its
        // previous value.
        val request =
            policy.beginDeferred(
                identity = identity,
                resource = NativeStartupResource.ENRICHMENT,
                playerId = value.playerId,
                force = force,
            ) ?: return null
        val job =
            scope.launch {
                val result =
                    withContext(Dispatchers.IO) {
                        // Turns both a thrown exception and a failed Result into one Result, so
                        // the fold below handles every outcome.
                        runCatching { fetchEnrichment(value.token, force).getOrThrow() }
                    }
                // Drop the result if the session or account changed while fetching.
                val latest =
                    currentSession()?.let {
                        NativeStartupIdentity(it.userId, accountRevision())
                    }
                if (latest == null || !policy.accepts(request, latest)) {
                    policy.cancel(request)
                    return@launch
                }
                // If the policy rejects the returned player id, the request is marked failed and
                // nothing is applied.
                result.fold(
                    onSuccess = { enrichment ->
                        if (policy.complete(request, enrichment.playerId)) {
                            applyEnrichment(enrichment)
                        } else {
                            policy.fail(request)
                        }
                    },
                    onFailure = { policy.fail(request) },
                )
            }
        enrichmentJob = job
        return job
    }

    fun reset() {
        enrichmentJob?.cancel()
        enrichmentJob = null
        // A fresh policy has no identity, so later requests start from empty state.
        policy = NativeStartupSession()
        coreVerified.value = false
    }

    fun close() {
        reset()
        // Once the scope is cancelled, any job launched on it later is cancelled straight away.
        scope.cancel()
    }

    companion object {
        /**
         * Wires the owner to the live account revision, shared session state and auth API. A blank
         * current player id is turned into null before the id check, so enrichment is merged only
         * into the session whose player id it names.
         */
        fun create(
            accounts: AndroidAccountController,
            session: MutableState<AndroidSession?>,
            auth: VelviLinAuthApi,
        ): AndroidNativeStartupOwner =
            AndroidNativeStartupOwner(
                accountRevision = { accounts.revision },
                currentSession = { session.value },
                fetchEnrichment = { token, force -> auth.fetchEnrichment(token, force) },
                applyEnrichment = { enrichment ->
                    val current = session.value
                    if (
                        current != null &&
                        enrichment.playerId == current.playerId.ifBlank { null }
                    ) {
                        session.value = mergeCurrentUserEnrichment(current, enrichment)
                    }
                },
            )
    }
}

/**
 * Achievements keep their existing titles and add unlocked progress titles, with duplicates
 * removed in first-seen order. For example, ["A","B"] plus unlocked ["B","C"] gives ["A","B","C"].
 * Progress is replaced, and enrichmentLoaded=true stops acceptFreshCore from fetching again.
 */
internal fun mergeCurrentUserEnrichment(
    current: AndroidSession,
    enrichment: AndroidCurrentUserEnrichment,
): AndroidSession =
    current.copy(
        achievements =
            (
                current.achievements +
                    enrichment.achievementProgress
                        .filter { it.isUnlocked }
                        .map { it.title }
            ).distinct(),
        achievementProgress = enrichment.achievementProgress,
        enrichmentLoaded = true,
    )
