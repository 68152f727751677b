/*
 * Runs account work (token refresh, authentication and external sign-in or linking) on a
 * main-dispatcher scope, with the blocking calls moved to the io dispatcher. Each operation takes
 * an AccountRequest from the shared AccountSession and applies its outcome only if finish still
 * accepts that request, so superseded results are dropped. Outcomes leave through the persist,
 * clear, onBusy and onError callbacks. An external flow spans several calls: beginExternal,
 * optionally bindExternal, then exchangeExternal, and finally completeExternal or
 * finishExternalProof.
 */
package app.velvilin.android.session

import app.velvilin.client.session.AccountOperation
import app.velvilin.client.session.AccountRequest
import app.velvilin.client.session.AccountSession

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AndroidAccountController(
    private val identity: () -> String?,
    private val persist: (AndroidSession) -> Unit,
    private val clear: () -> Unit,
    private val onBusy: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Shared by every operation; it is synchronized with identity() before each read, begin and
     * finish.
     */
    private val owner = AccountSession()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and scope.cancel() in close
     * ends them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)

    private var refresh: Job? = null
    private var authentication: Job? = null

    private var external: AccountRequest? = null
    private var externalId: String? = null

    val revision: Long
        get() {
            owner.synchronizeIdentity(identity())
            return owner.revision
        }

    fun acceptsProfileChanges(): Boolean {
        owner.synchronizeIdentity(identity())
        return !owner.authenticationPending
    }

    fun contextChanged() = owner.reset(identity())

    fun refresh(
        current: AndroidSession?,
        fetch: (String) -> Result<AndroidSession>
    ): Job? {
        // A missing session, or a request that begin refuses, returns null and launches nothing.
        current ?: return null
        refresh?.cancel()
        val request = begin(AccountOperation.REFRESH) ?: return null
        val job = scope.launch {
            // runCatching puts both thrown exceptions and failed Results from fetch into one
            // Result.
            val fetched = withContext(io) { runCatching { fetch(current.token).getOrThrow() } }
            // A cancelled job throws here, so it never reaches finish or the callbacks.
            ensureActive()
            // Results of a superseded request are dropped.
            if (!finish(request)) return@launch
            val resolved = resolveRefreshedSession(current, fetched)
            // A failed fetch that still resolves to a session changes nothing.
            when {
                resolved == null -> clear()
                fetched.isSuccess -> persist(resolved)
            }
        }
        refresh = job
        return job
    }

    fun authenticate(
        action: () -> Result<AndroidSession>,
        failure: (Throwable) -> String
    ) {
        authentication?.cancel()
        // A new sign-in supersedes any running refresh or authentication.
        refresh?.cancel()
        val request = begin(AccountOperation.AUTHENTICATION) ?: return
        // Clearing external makes acceptsExternal return false, so callbacks from an earlier
        // external flow are ignored.
        external = null
        onBusy(true)
        onError(null)
        authentication = scope.launch {
            val result = withContext(io) { runCatching { action().getOrThrow() } }
            ensureActive()
            if (!finish(request)) return@launch
            onBusy(false)
            result
                .onSuccess(persist)
                .onFailure { onError(failure(it)) }
        }
    }

    fun beginExternal(link: Boolean, requestId: String? = null): Boolean {
        authentication?.cancel()
        refresh?.cancel()
        // link chooses UPDATE over AUTHENTICATION, and false is returned when begin refuses.
        val request = begin(
            if (link) AccountOperation.UPDATE else AccountOperation.AUTHENTICATION
        ) ?: return false
        external = request
        externalId = requestId
        onError(null)
        return true
    }

    fun bindExternal(requestId: String) { if (acceptsExternal()) externalId = requestId }
    fun acceptsExternal(requestId: String? = null): Boolean {
        owner.synchronizeIdentity(identity())
        val request = external
        if (request != null && owner.isCurrent(request)) {
            // Once an id is bound, only that id is accepted.
            if (requestId != null) {
                val boundId = externalId
                // For example, with "a" bound, "b" is rejected, while "a" or a null id is
                // accepted.
                if (boundId != null && boundId != requestId) return false
            }
            return true
        }
        return false
    }

    fun exchangeExternal(
        requestId: String,
        action: () -> Result<AndroidSession>,
        deliver: (Result<AndroidSession>) -> Unit
    ) {
        if (!acceptsExternal(requestId)) return
        onBusy(true)
        // Stored as authentication so that a later authenticate, beginExternal or invalidate
        // cancels it.
        authentication = scope.launch {
            val result = withContext(io) { runCatching { action().getOrThrow() } }
            ensureActive()
            // Checked again after the io work, because the request may have been superseded in the
            // meantime.
            if (acceptsExternal(requestId)) deliver(result)
        }
    }

    /**
     * Ends the external request without persisting anything and returns false if it is no longer
     * current.
     */
    fun finishExternalProof(): Boolean {
        val request = external ?: return false
        if (!finish(request)) return false
        external = null
        externalId = null
        onBusy(false)
        return true
    }

    fun completeExternal(result: Result<AndroidSession>, failure: (Throwable) -> String) {
        val request = external ?: return
        if (!finish(request)) return
        external = null
        externalId = null
        onBusy(false)
        result
            .onSuccess(persist)
            .onFailure { onError(failure(it)) }
    }

    fun invalidate() {
        authentication?.cancel()
        refresh?.cancel()
        external = null
        externalId = null
        // Resets the session with a null identity.
        owner.reset(null)
        onBusy(false)
    }

    fun close() {
        invalidate()
        // After this, nothing more can be launched on scope.
        scope.cancel()
    }

    private fun begin(operation: AccountOperation): AccountRequest? {
        owner.synchronizeIdentity(identity())
        return owner.begin(operation)
    }

    private fun finish(request: AccountRequest): Boolean {
        owner.synchronizeIdentity(identity())
        return owner.finish(request)
    }
}
