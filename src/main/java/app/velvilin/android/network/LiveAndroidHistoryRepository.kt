/*
 * Serves club history and history details by running each fetch on the IO dispatcher and calling
 * getOrThrow on its result, so a failed fetch reaches the suspending caller as an exception.
 */
package app.velvilin.android.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveAndroidHistoryRepository : AndroidHistoryRepository {
    /**
     * The query's kind and sort are passed on as sourceKind and order.
     */
    override suspend fun history(clubId: String, query: AndroidHistoryQuery): AndroidClubHistory = withContext(Dispatchers.IO) { fetchClubHistory(clubId = clubId, year = query.year, sourceKind = query.kind, order = query.sort, offset = query.offset).getOrThrow() }
    override suspend fun detail(clubId: String, id: String): AndroidClubHistoryDetail = withContext(Dispatchers.IO) { fetchClubHistoryDetail(clubId, id).getOrThrow() }
}
