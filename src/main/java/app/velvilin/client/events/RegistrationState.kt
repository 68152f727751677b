/*
 * Tracks one event's registration request through its phases and exposes busy and success flags
 * derived from the phase.
 */
package app.velvilin.client.events

data class RegistrationState(
    val eventId: String,
    val phase: RegistrationPhase = RegistrationPhase.IDLE,
    val issue: RegistrationIssue = RegistrationIssue.NONE,
    val action: RegistrationAction = RegistrationAction.JOIN,
    val mutationConfirmed: Boolean = false,
) {
    val busy get() = phase == RegistrationPhase.SUBMITTING || phase == RegistrationPhase.REFRESHING
    val succeeded get() = phase == RegistrationPhase.SUCCEEDED
    val joined get() = succeededFor(RegistrationAction.JOIN)

    /**
     * Success counts only for the action last attempted, so a finished leave never reads as
     * joined.
     */
    fun succeededFor(action: RegistrationAction) = succeeded && this.action == action
}
