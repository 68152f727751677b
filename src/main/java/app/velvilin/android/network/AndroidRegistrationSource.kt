/*
 * Declares the network calls for event registration: refreshing an event, checking a booking
 * handoff and sending a user's registration command.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationCommand
import java.net.URLEncoder

interface AndroidRegistrationSource {
    suspend fun refresh(
        eventId: String,
        token: String,
    ): Result<AndroidUpcomingEvent>

    /**
     * Unlike refresh and mutate, the handoff calls return plain values instead of Result and take
     * a cancellation handle.
     */
    suspend fun refreshHandoff(
        eventId: String,
        token: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidUpcomingEvent

    suspend fun checkHandoff(
        eventId: String,
        handoffId: String,
        token: String,
        cancellation: AndroidHttpCancellation,
    ): ProviderBookingHandoffStatus

    suspend fun mutate(
        command: RegistrationCommand,
        token: String,
        userId: String,
    ): Result<AndroidRegistrationMutation>
}

private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
