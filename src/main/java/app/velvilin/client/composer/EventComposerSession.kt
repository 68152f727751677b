/*
 * Tracks one composer write for the current owner. begin hands out a generation-stamped request,
 * stage records one key and payload, and confirm or fail ends the request. Changing the owner or
 * cancelling bumps the generation, so older requests stop counting as current. After confirm,
 * begin refuses new requests until the owner changes.
 */
package app.velvilin.client.composer

import app.velvilin.client.http.ClientHttpPolicy

/**
 * Guards one delayed write owner, its resource incarnation, and one stable input payload.
 *
 * Provider retries may reuse the staged payload; ordinary editing is blocked while the write
 * remains unconfirmed, and every input change invalidates deferred completion completely.
 */
class EventComposerSession<T : Any> {
    private var owner: String? = null
    private var generation = 0L
    private var active: ComposerRequest? = null
    var pendingKey: String? = null
        private set
    var pendingPayload: T? = null
        private set
    var confirmed = false
        private set

    fun synchronizeOwner(value: String) {
        if (owner == value) {
            return
        }
        owner = value
        generation += 1
        active = null
        clearPending()
        confirmed = false
    }

    val busy: Boolean
        get() = active != null
    val pending: Boolean
        get() = pendingPayload != null
    val editing: Boolean
        get() = !busy && !pending && !confirmed

    /**
     * Resyncs the owner first, so a new owner resets all state before the busy check runs.
     */
    fun begin(owner: String): ComposerRequest? {
        synchronizeOwner(owner)
        if (busy || confirmed) {
            return null
        }
        generation += 1
        return ComposerRequest(generation).also { active = it }
    }

    fun isCurrent(request: ComposerRequest): Boolean =
        active === request && request.generation == generation

    /**
     * Restaging succeeds only with the same key and keeps the first payload, so retrying key k
     * returns true and key j returns false.
     */
    fun stage(request: ComposerRequest, key: String, payload: T): Boolean {
        if (!isCurrent(request) || key.isBlank()) {
            return false
        }
        pendingPayload?.let { return pendingKey == key }
        pendingKey = key
        pendingPayload = payload
        return true
    }

    fun confirm(request: ComposerRequest): Boolean {
        if (!isCurrent(request) || pendingPayload == null) {
            return false
        }
        active = null
        clearPending()
        confirmed = true
        return true
    }

    /**
     * Clears the active request; the staged payload survives only when keepsPendingWrite returns
     * true for the status.
     */
    fun fail(request: ComposerRequest, status: Int): Boolean {
        if (!isCurrent(request)) {
            return false
        }
        active = null
        if (!ClientHttpPolicy.keepsPendingWrite(status)) {
            clearPending()
        }
        return true
    }

    /**
     * Leaves any staged payload in place, so pending stays true.
     */
    fun cancel() {
        generation += 1
        active = null
    }

    private fun clearPending() {
        pendingKey = null
        pendingPayload = null
    }
}
