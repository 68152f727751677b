/*
 * Picks the snapshot to show from any progress state, with Loading and Failed falling back to
 * their cached value.
 *
 * Loads a player's progress into Compose-observable state, first from a per-identity cache and
 * then over the network. A ResourceSession tracks which request is current, so results from a
 * replaced or cancelled load are dropped. Each public load first wipes the session if the cache
 * identity changed since the last call. Then it cancels any in-flight fetch and begins a new
 * request. After every step that changes the session, publish() copies the session phase into
 * state, while syncStatus describes how fresh the shown data is.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidPlayerProgressApi
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.client.playerProgress.PlayerHomeSyncStatus
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.resources.PlayerSelectionPolicy
import app.velvilin.client.resources.ResourcePhase
import app.velvilin.client.resources.ResourceSession
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

internal val AndroidProgressState.content: PlayerProgressSnapshot?
    get() = when (this) {
        is AndroidProgressState.Loading -> cached
        is AndroidProgressState.Loaded -> value
        is AndroidProgressState.Failed -> cached
        // Unselected carries no snapshot, so it yields null.
        AndroidProgressState.Unselected -> null
    }

/**
 * Passes whether a session exists and both candidate ids; the policy decides which id applies.
 */
internal fun progressPlayerId(
    session: AndroidSession?,
    guest: AndroidGuestPlayerSelection?
): String? = PlayerSelectionPolicy.target(session != null, session?.playerId, guest?.playerId)

/**
 * fetch is a blocking call, so it is only ever invoked on Dispatchers.IO.
 */
class AndroidPlayerProgressStore(
    private val cache: AndroidPlayerProgressCache = EmptyAndroidPlayerProgressCache,
    private val fetch: (String) -> PlayerProgressSnapshot = AndroidPlayerProgressApi()::fetch,
) {
    private val session = ResourceSession<PlayerProgressSnapshot>()
    /**
     * The in-flight network fetch. A later load or loadCachedOnly cancels it.
     */
    private var work: Deferred<PlayerProgressSnapshot>? = null
    private var activeCacheIdentity: String? = null
    /**
     * A separate flag is needed because null is a valid captured identity. Without it, the first
     * call with a null identity could not be told apart from "no call yet".
     */
    private var hasCapturedCacheIdentity = false

    var state: AndroidProgressState by mutableStateOf<AndroidProgressState>(
        AndroidProgressState.Unselected,
    )
        private set

    var syncStatus: PlayerHomeSyncStatus by mutableStateOf(PlayerHomeSyncStatus.HIDDEN)
        private set

    var hasSuccessfulResponse: Boolean by mutableStateOf(false)
        private set

    suspend fun load(playerId: String?, cacheIdentity: String? = null): Unit = supervisorScope {
        val scopedIdentity = cacheIdentity.normalizedIdentity()
        // Switching identity clears the session, so progress cached under one identity is never
        // shown under another.
        if (hasCapturedCacheIdentity && scopedIdentity != activeCacheIdentity) {
            work?.cancel()
            session.clear()
            syncStatus = PlayerHomeSyncStatus.HIDDEN
            hasSuccessfulResponse = false
        }
        activeCacheIdentity = scopedIdentity
        hasCapturedCacheIdentity = true

        work?.cancel()
        val request = session.begin(playerId)
        hasSuccessfulResponse = false
        publish()
        // With no request from begin, there is nothing to load, and the sync badge is hidden.
        if (request == null) {
            syncStatus = PlayerHomeSyncStatus.HIDDEN
            return@supervisorScope
        }

        if (scopedIdentity != null) {
            val cached = try {
                withContext(Dispatchers.IO) { cache.load(scopedIdentity, request.key) }
            } catch (ignored: CancellationException) {
                if (session.cancel(request)) {
                    syncStatus = if (session.state.content != null) {
                        PlayerHomeSyncStatus.SAVED
                    } else {
                        PlayerHomeSyncStatus.HIDDEN
                    }
                    publish()
                }
                throw ignored
            } catch (ignored: Exception) {
                null
            }
            // Another load may have begun while the cache read was suspended. In that case this
            // stale request stops here.
            if (!session.isCurrent(request)) {
                return@supervisorScope
            }
            // The nullable equals returns false for a null cache entry, so the !! below is only
            // reached with a matching snapshot. Matching ignores case.
            if (cached?.playerId.equals(request.key, ignoreCase = true)) {
                session.seed(request, cached!!)
            }
        }
        syncStatus = PlayerHomeSyncStatus.REFRESHING
        publish()

        // Runs as a child of supervisorScope, so its failure surfaces through await rather than
        // cancelling the scope.
        val deferred = async(Dispatchers.IO) { fetch(request.key) }
        work = deferred
        try {
            val loaded = deferred.await()
            // A mismatched player throws IllegalStateException, which is handled by the Exception
            // branch as a failure.
            check(loaded.playerId.equals(request.key, ignoreCase = true)) {
                "Progress response did not match the selected player"
            }
            // complete returns false when the request is no longer current. The stale result is
            // then neither counted nor cached, but finally still publishes.
            if (session.complete(request, loaded)) {
                hasSuccessfulResponse = true
                syncStatus = PlayerHomeSyncStatus.UPDATED
            } else {
                return@supervisorScope
            }
            if (scopedIdentity != null) {
                // Save failures are ignored, because the UPDATED status already reflects the
                // successful fetch.
                try {
                    withContext(Dispatchers.IO) {
                        cache.save(scopedIdentity, request.key, loaded)
                    }
                } catch (ignored: CancellationException) {
                    throw ignored
                } catch (ignored: Exception) {
                    Unit
                }
            }
        } catch (ignored: CancellationException) {
            if (session.cancel(request)) {
                syncStatus = if (session.state.content != null) {
                    PlayerHomeSyncStatus.SAVED
                } else {
                    PlayerHomeSyncStatus.HIDDEN
                }
            }
            throw ignored
        } catch (ignored: Exception) {
            // For example, an IOException that is not an HTTP error, while cached content exists,
            // gives OFFLINE. An HTTP error with content gives SAVED. Any error without content
            // gives UNAVAILABLE.
            if (session.fail(request)) {
                val hasContent = session.state.content != null
                val offline = ignored is IOException && ignored !is VelviLinHttpError
                syncStatus = when {
                    !hasContent -> PlayerHomeSyncStatus.UNAVAILABLE
                    offline -> PlayerHomeSyncStatus.OFFLINE
                    else -> PlayerHomeSyncStatus.SAVED
                }
            }
        } finally {
            // Only clear work if no newer load has replaced it meanwhile.
            if (work === deferred) work = null
            publish()
        }
    }

    /**
     * Same identity and cancel handling as load, but never fetches. The result comes only from the
     * cache, with status SAVED on a hit.
     */
    suspend fun loadCachedOnly(playerId: String?, cacheIdentity: String?) = supervisorScope {
        val scopedIdentity = cacheIdentity.normalizedIdentity()
        if (hasCapturedCacheIdentity && scopedIdentity != activeCacheIdentity) {
            work?.cancel()
            session.clear()
            syncStatus = PlayerHomeSyncStatus.HIDDEN
            hasSuccessfulResponse = false
        }
        activeCacheIdentity = scopedIdentity
        hasCapturedCacheIdentity = true

        work?.cancel()
        work = null
        val request = session.begin(playerId)
        hasSuccessfulResponse = false
        syncStatus = PlayerHomeSyncStatus.HIDDEN
        publish()
        // Without an identity there is no cache to read, so the freshly begun request is
        // cancelled and the session does not stay loading.
        if (request == null) return@supervisorScope
        if (scopedIdentity == null) {
            session.cancel(request)
            publish()
            return@supervisorScope
        }

        val cached = try {
            withContext(Dispatchers.IO) { cache.load(scopedIdentity, request.key) }
        } catch (ignored: CancellationException) {
            if (session.cancel(request)) publish()
            throw ignored
        } catch (ignored: Exception) {
            null
        }
        if (!session.isCurrent(request)) return@supervisorScope
        if (cached?.playerId.equals(request.key, ignoreCase = true) && session.complete(request, cached!!)) {
            syncStatus = PlayerHomeSyncStatus.SAVED
        } else {
            // On a miss, or when complete rejects the entry, the request is cancelled so the
            // session does not stay loading.
            session.cancel(request)
        }
        publish()
    }

    private fun publish() {
        val resource = session.state
        state = when (resource.phase) {
            ResourcePhase.UNSELECTED -> AndroidProgressState.Unselected
            ResourcePhase.LOADING -> AndroidProgressState.Loading(resource.content)
            // LOADED without content falls back to Unselected.
            ResourcePhase.LOADED -> resource.content?.let(AndroidProgressState::Loaded)
                ?: AndroidProgressState.Unselected
            ResourcePhase.FAILED -> AndroidProgressState.Failed(resource.content)
        }
    }

    /**
     * Blank or whitespace-only identities are treated the same as null.
     */
    private fun String?.normalizedIdentity(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }
}
