/*
 * Debounces roster player searches and drops any result that arrives after a newer request or a
 * cancel. Every call bumps a shared generation counter, and each callback checks its captured
 * generation against it at three points: before searching, before merging into the cache and
 * before notifying. The injected runAfter delays the work, deliver runs the search, and notify
 * hands the result back to the caller.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgePlayerSuggestion

class AndroidJudgeRosterSearch(
    private val search: (String, String?) -> Result<List<AndroidJudgePlayerSuggestion>>,
    private val runAfter: (Long, () -> Unit) -> Unit,
    private val deliver: (() -> Unit) -> Unit,
    private val notify: (() -> Unit) -> Unit,
) {
    /**
     * Writes happen under generationLock, but the staleness checks read the field without the
     * lock, so it is volatile to make those reads see the latest count.
     */
    @Volatile
    private var generation = 0
    private val generationLock = Any()

    fun request(seat: Int, query: String, clubName: String?, onResult: (Int, Result<List<AndroidJudgePlayerSuggestion>>) -> Unit) {
        // Bumped before the length check, so even a too-short query supersedes any pending search.
        val requestGeneration = nextGeneration()
        val trimmed = query.trim()
        // For example, " ab " trims to two characters and reports an empty success at once without
        // calling search, while "abc" waits 350 ms.
        if (trimmed.length < 3) {
            onResult(seat, Result.success(emptyList()))
            return
        }
        runAfter(350L) {
            if (requestGeneration != generation) return@runAfter
            deliver {
                val result = search(trimmed, clubName)
                notify {
                    if (requestGeneration == generation) onResult(seat, result)
                }
            }
        }
    }

    fun requestLocalFirst(
        query: String,
        clubName: String?,
        cache: EventRosterPlayerSearchCache,
        accountId: String? = null,
        clubId: String? = null,
        excludedIds: Set<String> = emptySet(),
        onLocal: (List<AndroidJudgePlayerSuggestion>) -> Unit,
        onRemote: (Result<List<AndroidJudgePlayerSuggestion>>) -> Unit,
    ) {
        val requestGeneration = nextGeneration()
        val trimmed = query.trim()
        // Cached matches are shown at once, even for short queries; the remote search only runs
        // for three or more trimmed characters.
        onLocal(cache.find(trimmed, clubName.orEmpty(), accountId, clubId, excludedIds))
        if (trimmed.length < 3) return
        runAfter(350L) {
            if (requestGeneration != generation) return@runAfter
            deliver {
                var result = search(trimmed, clubName)
                if (result.isSuccess) {
                    // Holding the same lock that nextGeneration takes means a newer request cannot
                    // bump the generation midway through this merge, so a stale result never
                    // writes into the cache.
                    synchronized(generationLock) {
                        if (requestGeneration == generation) {
                            // A failed merge keeps the plain remote result.
                            runCatching {
                                cache.mergeRemote(
                                    trimmed,
                                    clubName.orEmpty(),
                                    result.getOrDefault(emptyList()),
                                    accountId,
                                    clubId,
                                    excludedIds,
                                )
                            }.onSuccess { merged -> result = Result.success(merged) }
                        }
                    }
                }
                notify {
                    if (requestGeneration == generation) onRemote(result)
                }
            }
        }
    }

    fun rememberSelected(cache: EventRosterPlayerSearchCache, player: AndroidJudgePlayerSuggestion) {
        cache.rememberSelected(player)
    }

    /**
     * Any pending search or callback from an earlier request then sees a mismatched generation and
     * discards its result.
     */
    fun cancel() {
        nextGeneration()
    }

    private fun nextGeneration(): Int = synchronized(generationLock) {
        generation += 1
        generation
    }
}
