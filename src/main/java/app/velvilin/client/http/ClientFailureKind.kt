/*
 * Failure categories that ClientHttpPolicy.failure assigns from status, error code and transport
 * flags.
 */
package app.velvilin.client.http

/** Stable semantic category for UI and offline routing. */
enum class ClientFailureKind {
    AUTHENTICATION, FORBIDDEN, VALIDATION, CONFLICT, RATE_LIMITED,
    TRANSIENT, TRANSPORT, CANCELLED, INVALID_RESPONSE, UNKNOWN,
}
