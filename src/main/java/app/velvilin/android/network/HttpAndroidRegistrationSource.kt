/*
 * Performs registration changes and event lookups against the events API, moving every call onto
 * the IO dispatcher. Joins, cancellations and plain refreshes go through the shared api instance
 * and return a Result. The handoff calls instead build a one-off VelviLinHttp bound to the given
 * token and cancellation handle, parse the network-only response directly and throw on failure.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationAction
import app.velvilin.client.events.RegistrationCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpAndroidRegistrationSource(
    private val api: VelviLinEventsApi = VelviLinEventsApi(),
) : AndroidRegistrationSource {
    override suspend fun mutate(
        command: RegistrationCommand,
        token: String,
        userId: String,
    ): Result<AndroidRegistrationMutation> = withContext(Dispatchers.IO) {
        val input = command.input
        // Any action other than JOIN takes the cancel path, which sends fullParticipation instead
        // of arrivalTime.
        if (command.action == RegistrationAction.JOIN) {
            api.register(
                input.eventId,
                input.nickname,
                token,
                userId,
                input.arrivalTime,
            )
        } else {
            // The cast widens the mapped value so both branches produce the same Result type.
            api.cancel(
                input.eventId,
                input.nickname,
                token,
                userId,
                input.fullParticipation,
            ).map { response -> AndroidRegistrationMutation.Registered(response) as AndroidRegistrationMutation }
        }
    }

    override suspend fun refresh(eventId: String, token: String): Result<AndroidUpcomingEvent> =
        withContext(Dispatchers.IO) { api.fetchExact(eventId, token) }

    override suspend fun refreshHandoff(
        eventId: String,
        token: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidUpcomingEvent = withContext(Dispatchers.IO) {
        // The query includes past events, so a game that has already started can still be found.
        val response = VelviLinHttp(tokenProvider = { token }).getNetworkOnly(
            "/v1/game-events?gameId=${eventId.encode()}&includePast=true&limit=1",
            cancellation,
        )
        // Both zero and several parsed events throw game_event_missing, because singleOrNull
        // returns null in either case.
        parseUpcomingEvents(response).singleOrNull() ?: error("game_event_missing")
    }

    override suspend fun checkHandoff(
        eventId: String,
        handoffId: String,
        token: String,
        cancellation: AndroidHttpCancellation,
    ): ProviderBookingHandoffStatus = withContext(Dispatchers.IO) {
        // A blank token, event id or handoff id throws IllegalArgumentException before any request
        // is sent.
        require(token.isNotBlank() && eventId.isNotBlank() && handoffId.isNotBlank())
        parseProviderBookingHandoffStatus(
            VelviLinHttp(tokenProvider = { token }).getNetworkOnly(
                "/v1/game-events/${eventId.encode()}/registration/handoff/${handoffId.encode()}",
                cancellation,
            ),
        )
    }
}
