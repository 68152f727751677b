/*
 * Coordinates prepared judge rosters between an optional local snapshot store and injected network
 * functions. Catalog and lineup reads return the saved copy when JudgePreparedRosterPolicy allows
 * it. Otherwise they fetch with the token, preferring the source-aware function over its legacy
 * counterpart. Successes are written back and invalidating errors clear the club's cache, both
 * only while isCurrent() still returns true. Claims and validations never read the cache. Draft
 * and claim-memory calls pass straight to the store.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.client.judge.JudgePreparedRosterPolicy
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.io.IOException

/**
 * A null cache disables all saving. Each nullable source-aware function, when supplied, replaces
 * the matching legacy function.
 */
internal class AndroidJudgePreparedRosterCoordinator(
    private val ownerId: String?,
    private val token: String?,
    private val cache: AndroidJudgePreparedSnapshotStore?,
    private val fetchCatalogForClub: ((String, String) -> Result<List<AndroidJudgeEvent>>)? = null,
    private val fetchLegacyCatalog: (String) -> Result<List<AndroidJudgeEvent>>,
    private val fetchPreparedForSource: ((AndroidJudgeEvent, String) -> Result<List<AndroidJudgePreparedLineup>>)? = null,
    private val fetchLegacyPrepared: (String, String, String) -> Result<List<AndroidJudgePreparedLineup>>,
    private val claimPreparedForSource: ((AndroidJudgeEvent, String, String) -> Result<AndroidJudgePreparedLineup>)? = null,
    private val claimLegacyPrepared: (String, String, String) -> Result<AndroidJudgePreparedLineup>,
    private val validatePreparedSource: ((AndroidJudgeEvent, String) -> Result<Boolean>)? = null,
    private val validateLegacyPrepared: (String, String, String) -> Result<Boolean>
) {
    fun legacyCatalog(auth: String): Result<List<AndroidJudgeEvent>> = fetchLegacyCatalog(auth)

    fun snapshot(clubId: String): AndroidJudgePreparedSnapshot? =
        cache?.read(ownerId, clubId)

    /**
     * True only when the club's snapshot lists an event with the same id and tournament flag and
     * the store also returns lineups for that source.
     */
    fun hasCompleteLineups(source: AndroidJudgeEvent): Boolean {
        val snapshot = snapshot(source.clubId)
        return snapshot != null &&
            snapshot.catalog.any { event ->
                event.id == source.id && event.tournament == source.tournament
            } &&
            cache?.lineups(snapshot, source) != null
    }

    /**
     * The policy is told a snapshot exists, so the result hinges on manualRefresh alone. It is
     * null whenever no snapshot is stored.
     */
    fun cachedCatalog(clubId: String, manualRefresh: Boolean): List<AndroidJudgeEvent>? {
        val snapshot = snapshot(clubId)
        return snapshot?.catalog?.takeIf {
            JudgePreparedRosterPolicy.useSavedCopy(true, manualRefresh)
        }
    }

    // Uses the first HTTP status found along the cause chain (0 when none).
    fun invalidates(error: Throwable): Boolean {
        // For example, an IOException whose cause is a VelviLinHttpError yields that error's
        // status. A chain with no HTTP error sends 0 to the policy.
        val status = generateSequence(error) { it.cause }
            .mapNotNull { (it as? VelviLinHttpError)?.statusCode }
            .firstOrNull() ?: 0
        return JudgePreparedRosterPolicy.invalidatesSavedCopy(status)
    }

    fun catalog(
        clubId: String,
        manualRefresh: Boolean,
        isCurrent: () -> Boolean
    ): Result<List<AndroidJudgeEvent>> {
        val snapshot = snapshot(clubId)
        // requireNotNull throws if the policy accepts a saved copy while none exists.
        if (JudgePreparedRosterPolicy.useSavedCopy(snapshot != null, manualRefresh))
            return Result.success(requireNotNull(snapshot).catalog)
        // A missing token fails before any network call or cache change.
        val auth = token ?: return Result.failure(IllegalStateException("Authentication required"))
        // The legacy catalog is not scoped to a club, so it is filtered down to clubId here.
        val result = fetchCatalogForClub
            ?.invoke(clubId, auth)
            ?: fetchLegacyCatalog(auth).map { events ->
                events.filter { it.clubId == clubId }
            }
        result.getOrNull()?.let { catalog ->
            if (isCurrent() && cache?.writeCatalog(ownerId, clubId, catalog) == false)
                return Result.failure(IOException("Prepared catalog could not be saved"))
        }
        result.exceptionOrNull()?.let { error ->
            if (isCurrent() && invalidates(error)) cache?.clear(ownerId, clubId)
        }
        return result
    }

    fun lineups(
        source: AndroidJudgeEvent,
        manualRefresh: Boolean,
        isCurrent: () -> Boolean
    ): Result<List<AndroidJudgePreparedLineup>> {
        // Passes a possibly null snapshot; saved is null without a cache.
        val saved = cache?.lineups(snapshot(source.clubId), source)
        if (JudgePreparedRosterPolicy.useSavedCopy(saved != null, manualRefresh))
            return Result.success(requireNotNull(saved))
        val auth = token ?: return Result.failure(IllegalStateException("Authentication required"))
        val result = fetchPreparedForSource
            ?.invoke(source, auth)
            ?: fetchLegacyPrepared(source.clubId, source.id, auth)
        result.getOrNull()?.let { lineups ->
            if (isCurrent() && cache?.writeLineups(ownerId, source.clubId, source, lineups) == false)
                return Result.failure(IOException("Prepared games could not be saved"))
        }
        result.exceptionOrNull()?.let { error ->
            if (isCurrent() && invalidates(error)) cache?.clear(ownerId, source.clubId)
        }
        return result
    }

    fun claim(source: AndroidJudgeEvent, lineupId: String): Result<AndroidJudgePreparedLineup> {
        val auth = token ?: return Result.failure(IllegalStateException("Authentication required"))
        // Claiming bypasses the cache; the caller records the result through rememberClaim.
        claimPreparedForSource?.let { return it(source, lineupId, auth) }
        return claimLegacyPrepared(source.clubId, lineupId, auth)
    }

    fun validate(source: AndroidJudgeEvent): Result<Boolean> {
        val auth = token ?: return Result.failure(IllegalStateException("Authentication required"))
        validatePreparedSource?.let { return it(source, auth) }
        return validateLegacyPrepared(source.clubId, source.id, auth)
    }

    fun draft(clubId: String, lineupId: String): SportsMafiaGameSnapshot? =
        cache?.readDraft(ownerId, clubId, lineupId)

    fun saveDraft(clubId: String, lineupId: String, draft: SportsMafiaGameSnapshot): Boolean =
        cache?.writeDraft(ownerId, clubId, lineupId, draft) ?: true

    fun rememberClaim(clubId: String, lineup: AndroidJudgePreparedLineup): Boolean =
        cache?.rememberClaim(ownerId, clubId, lineup) ?: true

    /**
     * Null means no cache is configured, as distinct from a failed clear.
     */
    fun clear(clubId: String): Boolean? = cache?.clear(ownerId, clubId)
}
