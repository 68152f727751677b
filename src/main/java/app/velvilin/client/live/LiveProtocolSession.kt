/*
 * Tracks one game's live event list while a stream subscription and a catch-up fetch run side by
 * side. start() issues a fresh subscription token, and every later callback is ignored unless it
 * presents that token; fetch callbacks also need the pending fetch object. Incoming rows are
 * filtered to this game and merged through LiveEventPolicy. Status and role visibility are
 * recomputed from the baseline plus the merged events on each read.
 */
package app.velvilin.client.live

class LiveProtocolSession<T : Any>(
    val gameId: String,
    private var initialStatus: String,
    private var initialRolesVisible: Boolean,
) {
    var events: List<LiveRecord<T>> = emptyList()
        private set
    var hasSnapshot = false
        private set
    var loading = false
        private set
    var issue = LiveIssue.NONE
        private set

    /**
     * Derived on every read, so a baseline() call or a newly merged event takes effect at once
     * with no stored copy to refresh.
     */
    val status get() = LiveEventPolicy.status(initialStatus, events.map { it.info })
    val rolesVisible get() = LiveEventPolicy.rolesVisible(initialRolesVisible, events.map { it.info })
    /**
     * Highest sequence seen, or 0 when there are no events.
     */
    val afterSequence get() = events.maxOfOrNull { it.info.sequence } ?: 0

    private var active: LiveSubscription? = null
    private var fetch: LiveFetch? = null
    /**
     * Incremented on every start(), so each subscription gets a distinct serial, while currency
     * checks compare tokens with ===.
     */
    private var serial = 0L

    fun baseline(status: String, rolesVisible: Boolean) {
        initialStatus = status
        initialRolesVisible = rolesVisible
    }

    fun seed(rows: List<LiveRecord<T>>) {
        // Seeding is allowed only before start() or after stop(); otherwise check throws
        // IllegalStateException.
        check(active == null)
        // Replaces any existing events instead of merging with them.
        events = merge(emptyList(), matching(rows))
        hasSnapshot = true
    }

    fun start(): LiveSubscription {
        // Clearing the pending fetch makes complete() and fail() for an older request return
        // false.
        fetch = null
        loading = false
        issue = LiveIssue.NONE
        return LiveSubscription(++serial).also { active = it }
    }

    fun isCurrent(subscription: LiveSubscription) = active === subscription

    fun shouldFollow(subscription: LiveSubscription) =
        isCurrent(subscription) && status != "finished"

    fun beginFetch(subscription: LiveSubscription): LiveFetch? {
        // At most one fetch runs at a time, so a second call returns null until the first
        // completes or fails.
        if (!isCurrent(subscription) || fetch != null) return null
        // Loading shows only when nothing is cached, so a refresh over existing events does not
        // blank the view.
        loading = events.isEmpty()
        issue = LiveIssue.NONE
        // The cursor is null for an empty list and afterSequence otherwise; for example, events
        // with sequences 3 and 7 give 7.
        return LiveFetch(subscription, events.takeIf(List<LiveRecord<T>>::isNotEmpty)?.let { afterSequence })
            .also { fetch = it }
    }

    fun complete(request: LiveFetch, rows: List<LiveRecord<T>>): Boolean {
        if (!current(request)) return false
        events = merge(events, matching(rows))
        hasSnapshot = true
        fetch = null
        loading = false
        issue = LiveIssue.NONE
        return true
    }

    fun fail(request: LiveFetch, cancelled: Boolean): Boolean {
        if (!current(request)) return false
        fetch = null
        loading = false
        // A cancelled fetch clears the issue; otherwise the issue records whether cached events
        // remain to show.
        issue = when {
            cancelled -> LiveIssue.NONE
            events.isEmpty() -> LiveIssue.FETCH_EMPTY
            else -> LiveIssue.FETCH_CACHED
        }
        return true
    }

    fun connected(subscription: LiveSubscription): Boolean {
        if (!isCurrent(subscription)) return false
        issue = LiveIssue.NONE
        return true
    }

    fun streamed(subscription: LiveSubscription, event: LiveRecord<T>): Boolean {
        // Events for another game return false and leave the state untouched.
        if (!isCurrent(subscription) || matching(listOf(event)).isEmpty()) return false
        events = merge(events, listOf(event))
        hasSnapshot = true
        loading = false
        issue = LiveIssue.NONE
        return true
    }

    fun streamFailed(subscription: LiveSubscription, cancelled: Boolean): Boolean {
        if (!isCurrent(subscription)) return false
        // Unlike fail(), this leaves any pending fetch and the loading flag unchanged.
        issue = when {
            cancelled -> LiveIssue.NONE
            events.isEmpty() -> LiveIssue.STREAM_EMPTY
            else -> LiveIssue.STREAM_CACHED
        }
        return true
    }

    fun stop(subscription: LiveSubscription): Boolean {
        if (!isCurrent(subscription)) return false
        active = null
        fetch = null
        loading = false
        issue = LiveIssue.NONE
        return true
    }

    /**
     * Applies a floor of 40 ms, so 10 becomes 40 and 250 stays 250.
     */
    fun retryDelayMillis(configured: Long) = configured.coerceAtLeast(40L)

    private fun merge(
        current: List<LiveRecord<T>>,
        incoming: List<LiveRecord<T>>,
    ): List<LiveRecord<T>> {
        // The policy's indices address this concatenation: values below current.size pick existing
        // records, and higher values pick incoming ones.
        val combined = current + incoming
        return LiveEventPolicy
            .mergedIndices(current.map { it.info }, incoming.map { it.info })
            .map(combined::get)
    }

    /**
     * A fetch counts only while it is still the pending one and its subscription is still active.
     */
    private fun current(request: LiveFetch) =
        fetch === request && isCurrent(request.subscription)

    // Records without a game id are accepted for any game.
    private fun matching(rows: List<LiveRecord<T>>) =
        rows.filter { it.info.gameId.isEmpty() || it.info.gameId == gameId }
}
