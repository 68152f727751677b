/*
 * Whether a command registers for an event or cancels the registration.
 */
package app.velvilin.client.events

enum class RegistrationAction { JOIN, CANCEL }
