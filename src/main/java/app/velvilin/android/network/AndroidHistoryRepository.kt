/*
 * Declares suspending lookups for a club's filtered history and one history entry.
 */
package app.velvilin.android.network

/** Контракт экрана History. */
interface AndroidHistoryRepository {
    /**
     * Year, kind, sort order and paging offset all travel in query.
     */
    suspend fun history(clubId: String, query: AndroidHistoryQuery): AndroidClubHistory
    suspend fun detail(clubId: String, id: String): AndroidClubHistoryDetail
}
