/*
 * Carries a refresh outcome: whether registration is available and whether the user is registered.
 */
package app.velvilin.client.events

data class RegistrationRefreshResult(
    val available: Boolean,
    val registered: Boolean,
)
