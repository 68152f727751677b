/*
 * Gates account calls per identity. A generation counter invalidates outstanding requests whenever
 * the identity changes or an authentication or update starts. At most one request per operation is
 * kept. Callers check isCurrent or finish before applying a response, so answers from a superseded
 * request or an older generation are dropped.
 */
package app.velvilin.client.session

internal class AccountSession {
    private var identity: String? = null
    private var generation: Long = 0
    private var serial: Long = 0
    private val requests = linkedMapOf<AccountOperation, AccountRequest>()

    val revision: Long get() = generation

    fun synchronizeIdentity(value: String?) {
        // An unchanged identity keeps pending requests; any change, including to or from null,
        // resets.
        if (identity == value) return
        reset(value)
    }

    fun reset(value: String?) {
        identity = value
        generation += 1
        requests.clear()
    }

    fun begin(operation: AccountOperation): AccountRequest? {
        // While authentication is pending, only a new authentication may start, and it replaces
        // the old one.
        if (operation != AccountOperation.AUTHENTICATION && authenticationPending) return null
        if (operation == AccountOperation.REFRESH && requests.containsKey(AccountOperation.UPDATE)) return null
        if (operation != AccountOperation.AUTHENTICATION && identity == null) return null
        // Authentication and update bump the generation, which cancels every pending call, while a
        // refresh replaces only an older refresh.
        if (operation != AccountOperation.REFRESH) {
            generation += 1
            requests.clear()
        }
        serial += 1
        return AccountRequest(generation, serial, operation).also { requests[operation] = it }
    }

    fun isCurrent(request: AccountRequest): Boolean =
        request.generation == generation && requests[request.operation] === request

    fun finish(request: AccountRequest): Boolean {
        if (!isCurrent(request)) return false
        requests.remove(request.operation)
        return true
    }

    val authenticationPending: Boolean
        get() = requests.containsKey(AccountOperation.AUTHENTICATION)
}
