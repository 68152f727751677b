/*
 * Whether a command sends the change or only re-checks its outcome.
 */
package app.velvilin.client.events

enum class RegistrationEffect { MUTATE, REFRESH }
