/*
 * A single request; requestId is what makes otherwise equal commands differ.
 */
package app.velvilin.client.events

data class RegistrationCommand(
    val requestId: Long,
    val input: RegistrationInput,
    val action: RegistrationAction,
    val effect: RegistrationEffect,
)
