/*
 * Holds one attempt's event, owner key and form values; nickname gets trimmed, arrivalTime kept
 * only for JOIN.
 */
package app.velvilin.client.events

data class RegistrationInput(
    val eventId: String,
    val ownerKey: String,
    val nickname: String,
    val arrivalTime: String?,
    val status: String,
    val enabled: Boolean,
    val nowMillis: Long,
    val eveningEndMillis: Long,
    val startMinute: Int,
    val fullParticipation: Boolean,
)
