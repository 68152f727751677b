/*
 * Reasons recorded for failed, closed or unconfirmed registrations; NONE means validation passed.
 */
package app.velvilin.client.events

enum class RegistrationIssue { NONE, CLOSED, NICKNAME_REQUIRED, ARRIVAL_INVALID, REJECTED, CONNECTION, UNKNOWN_OUTCOME }
