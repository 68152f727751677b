/*
 * Tracks one selected key's content, with at most one fetch in flight and a small per-key cache.
 * begin selects a key and starts a refresh, which makes every earlier request stale. beginPage
 * adds a page fetch once content exists. seed, complete, fail and cancel act only for the active
 * request, so late responses are ignored. Every transition replaces state with a new snapshot.
 */
package app.velvilin.client.resources

/**
 * When the cache is full it is emptied entirely; no single entry is evicted.
 */
class ResourceSession<T : Any> internal constructor(private val capacity: Int = 8) {
    private var serial = 0L
    private val cache = LinkedHashMap<String, T>()
    /**
     * The only request whose result is accepted; null when idle.
     */
    private var active: ResourceRequest? = null

    var state = ResourceState<T>(key = null, content = null, phase = ResourcePhase.UNSELECTED)
        private set

    init {
        require(capacity > 0)
    }

    fun begin(key: String?): ResourceRequest? {
        serial++
        active = null
        // A null or blank key deselects, while a cached key shows its old content at once during
        // LOADING.
        val clean = key?.trim()?.takeIf { it.isNotEmpty() }
        state = ResourceState(
            key = clean,
            content = clean?.let(cache::get),
            phase = if (clean == null) ResourcePhase.UNSELECTED else ResourcePhase.LOADING,
        )
        return clean?.let { ResourceRequest(it, 0, ResourceRequestKind.REFRESH, serial).also { request -> active = request } }
    }

    fun beginPage(nextOffset: Int?): ResourceRequest? {
        val key = state.key ?: return null
        // Paging needs an idle session, loaded content and a non-negative offset, so a running
        // refresh or page blocks it.
        if (active != null || state.content == null || nextOffset == null || nextOffset < 0) return null
        serial++
        return ResourceRequest(key, nextOffset, ResourceRequestKind.PAGE, serial).also {
            active = it
            state = ResourceState(
                key = key,
                content = state.content,
                phase = state.phase,
                paging = true,
                issue = state.issue,
            )
        }
    }

    fun isCurrent(request: ResourceRequest): Boolean =
        active === request && state.key == request.key

    fun seed(request: ResourceRequest, content: T): Boolean {
        // Fills only empty content and leaves the request active and the phase unchanged, so a
        // later complete still applies.
        if (!isCurrent(request) || state.content != null) return false
        if (cache.size >= capacity) cache.clear()
        cache[request.key] = content
        state = ResourceState(request.key, content, state.phase, issue = ResourceIssue.NONE)
        return true
    }

    fun complete(request: ResourceRequest, content: T): Boolean {
        if (!isCurrent(request)) return false
        // Only refresh results may empty a full cache; page results just overwrite the entry for
        // their key.
        if (request.kind == ResourceRequestKind.REFRESH && cache.size >= capacity) cache.clear()
        cache[request.key] = content
        active = null
        // The constructor default resets paging to false, which ends a page fetch.
        state = ResourceState(request.key, content, ResourcePhase.LOADED, issue = ResourceIssue.NONE)
        return true
    }

    fun fail(request: ResourceRequest): Boolean {
        if (!isCurrent(request)) return false
        active = null
        // A failed page keeps the loaded content alongside a page-level issue.
        val issue = if (request.kind == ResourceRequestKind.PAGE) ResourceIssue.PAGE else ResourceIssue.REFRESH
        state = ResourceState(request.key, state.content, ResourcePhase.FAILED, issue = issue)
        return true
    }

    fun cancel(request: ResourceRequest): Boolean {
        if (!isCurrent(request)) return false
        active = null
        // The key stays selected, and the phase returns to LOADED if content exists, otherwise
        // UNSELECTED.
        state = ResourceState(
            key = request.key,
            content = state.content,
            phase = if (state.content == null) ResourcePhase.UNSELECTED else ResourcePhase.LOADED,
            issue = ResourceIssue.NONE,
        )
        return true
    }

    /**
     * Empties the cache and deselects, which also invalidates any active request.
     */
    fun clear() {
        cache.clear()
        begin(null)
    }
}
