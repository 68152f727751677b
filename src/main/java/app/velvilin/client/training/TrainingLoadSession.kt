/*
 * Wraps a ResourceSession to load one keyed piece of content, deciding whether a new request
 * should start and how each outcome is recorded. A caller begins a request, checks isCurrent to
 * drop stale results, then reports it through seed, complete, fail, offline or cancel.
 */
package app.velvilin.client.training

import app.velvilin.client.resources.ResourcePhase
import app.velvilin.client.resources.ResourceRequest
import app.velvilin.client.resources.ResourceSession
import app.velvilin.client.resources.ResourceState

class TrainingLoadSession<T : Any> {
    private val resource = ResourceSession<T>()

    val state: ResourceState<T> get() = resource.state
    val busy: Boolean get() = state.phase == ResourcePhase.LOADING
    /**
     * True only for a first load, because a reload that already holds content is busy but not
     * loading.
     */
    val loading: Boolean get() = busy && state.content == null
    val failed: Boolean get() = state.phase == ResourcePhase.FAILED

    fun begin(key: String, force: Boolean): ResourceRequest? {
        val current = state
        // Returns null and starts nothing when the same key is already loading, or is loaded and
        // force is false; a different key always starts a new request.
        if (current.key == key && (busy || (!force && current.phase == ResourcePhase.LOADED))) return null
        return resource.begin(key)
    }

    fun seed(request: ResourceRequest, content: T): Boolean = resource.seed(request, content)
    fun isCurrent(request: ResourceRequest): Boolean = resource.isCurrent(request)
    fun complete(request: ResourceRequest, content: T): Boolean = resource.complete(request, content)
    fun fail(request: ResourceRequest, cancelled: Boolean): Boolean = if (cancelled) resource.cancel(request) else resource.fail(request)
    /**
     * Without content, going offline is recorded as a failure; with earlier content it is recorded
     * as a cancel instead.
     */
    fun offline(request: ResourceRequest): Boolean = if (state.content == null) resource.fail(request) else resource.cancel(request)
    fun cancel(request: ResourceRequest): Boolean = resource.cancel(request)
}
