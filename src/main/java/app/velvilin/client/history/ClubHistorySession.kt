/*
 * Keeps a paged, filterable club history list and at most one load in flight. Filter changes,
 * reload and paging only change the query or cancel. The caller then calls begin for a request,
 * loads it, and reports the result through complete or fail, which ignore any request that is no
 * longer current.
 */
package app.velvilin.client.history

import app.velvilin.client.resources.ResourcePagePolicy

class ClubHistorySession<Content : Any, Player>(limit: Int = 500) {
    var query = HistoryQuery(limit = limit)
        private set
    var content: Content? = null
        private set
    var players: List<Player> = emptyList()
        private set
    var hasMore = false
        private set
    var loading = false
        private set
    var issue = HistoryIssue.NONE
        private set
    var revision = 0
        private set

    private var active: HistoryRequest? = null
    private var playerIds = emptyList<String>()
    private var serial = 0L

    fun seed(content: Content, players: List<Player>, ids: List<String>, hasMore: Boolean) {
        // Seeding works only before any begin or cancel has advanced the serial, and players must
        // line up with ids.
        check(serial == 0L)
        require(players.size == ids.size)
        this.content = content; this.players = players; playerIds = ids; this.hasMore = hasMore
    }

    fun year(value: String) = select(query.copy(year = value, offset = 0))
    fun kind(value: String) = select(query.copy(kind = value, offset = 0))
    fun sort(value: String) = select(query.copy(sort = value, offset = 0))

    private fun select(next: HistoryQuery) {
        // An unchanged query does nothing, while a changed one drops the in-flight request first.
        if (query != next) cancel().also { query = next }
    }

    fun reload() {
        cancel()
        revision++
    }

    fun more() {
        // The next page starts at the number of loaded rows, so 500 rows give offset 500. Nothing
        // happens while loading or when there is no more.
        if (!loading && hasMore) select(query.copy(offset = players.size))
    }

    fun begin(): HistoryRequest? {
        // Returns null while a request for the same query is active, so repeated calls don't start
        // duplicate loads.
        if (active?.query == query) return null
        val request = HistoryRequest(query, ++serial)
        active = request
        loading = true
        issue = HistoryIssue.NONE
        // A first page replaces the list, so old rows are cleared, while later pages keep them for
        // appending.
        if (query.offset == 0) {
            content = null
            players = emptyList()
            playerIds = emptyList()
            hasMore = false
        }
        return request
    }

    /**
     * Both identity and query must match, so responses from superseded requests are dropped.
     */
    fun isCurrent(request: HistoryRequest): Boolean = active === request && query == request.query

    fun complete(request: HistoryRequest, content: Content, rows: List<Player>, ids: List<String>, hasMore: Boolean): Boolean {
        if (!isCurrent(request)) return false
        require(rows.size == ids.size)
        // Only the rows at the indices ResourcePagePolicy reports are added, keeping playerIds
        // parallel to players.
        val appended = ResourcePagePolicy.appendedIndices(playerIds, ids)
        players = players + appended.map(rows::get)
        playerIds = playerIds + appended.map(ids::get)
        this.content = content
        this.hasMore = hasMore
        active = null
        loading = false
        issue = HistoryIssue.NONE
        return true
    }

    fun fail(request: HistoryRequest, notFound: Boolean, cancelled: Boolean): Boolean {
        if (!isCurrent(request)) return false
        active = null
        loading = false
        issue = when {
            // A cancelled load clears the issue instead of reporting an error.
            cancelled -> HistoryIssue.NONE
            notFound -> HistoryIssue.NOT_FOUND
            else -> HistoryIssue.UNAVAILABLE
        }
        return true
    }

    fun cancel() {
        active = null
        loading = false
        issue = HistoryIssue.NONE
        // A raised serial also makes any later seed fail its check.
        serial++
    }
}
