/*
 * The result of a registration command: either registered with an id, or waiting on a booking
 * handoff.
 */
package app.velvilin.android.network

sealed interface AndroidRegistrationMutation {
    data class Registered(val registrationId: String) : AndroidRegistrationMutation
    data class BookingHandoffRequired(
        val handoff: ProviderBookingHandoff,
    ) : AndroidRegistrationMutation
}
