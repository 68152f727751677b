/*
 * Holds a handoff's status text and a registration id that may be null.
 */
package app.velvilin.android.network

data class ProviderBookingHandoffStatus(
    val status: String,
    val registrationId: String?
)
