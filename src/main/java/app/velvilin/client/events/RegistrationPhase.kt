/*
 * Phases of an event's registration; SUBMITTING and REFRESHING mark an in-flight command.
 */
package app.velvilin.client.events

enum class RegistrationPhase { IDLE, SUBMITTING, REFRESHING, SUCCEEDED, FAILED, CLOSED, UNCONFIRMED }
