/*
 * Wraps the game-event endpoints. Read calls build a query path, fetch the body through
 * VelviLinHttp and pass it to parseUpcomingEvents. Registration and cancellation post JSON
 * bodies and turn the reply into a mutation or an id. Most calls run inside runCatching, so
 * network and parse failures come back as a failed Result; fetchClubNetworkOnly lets them
 * propagate instead. A non-blank token is attached by deriving a token-bearing client from the
 * shared http instance.
 */
package app.velvilin.android.network

import java.net.URLEncoder

import org.json.JSONObject

class VelviLinEventsApi(private val http: VelviLinHttp = VelviLinHttp()) {
    /**
     * A null or blank token keeps the shared client, so the request carries no token; the body is
     * returned unparsed.
     */
    fun fetchUpcomingRaw(limit: Int = 20, token: String? = null): Result<String> = runCatching {
        val client = if (token.isNullOrBlank()) http else http.withToken(token)
        client.get("/v1/game-events?limit=$limit")
    }

    /**
     * Parsing runs only after a successful fetch; an exception thrown while parsing comes back as
     * a failed Result, because Result.mapCatching catches it.
     */
    fun fetchUpcoming(limit: Int = 20, token: String? = null): Result<List<AndroidUpcomingEvent>> =
        fetchUpcomingRaw(limit, token).mapCatching { body -> parseUpcomingEvents(body).upcomingAt() }

    /**
     * Club lookups include past events, request summaries only, and always use the shared client
     * without a token.
     */
    fun fetchClub(clubId: String, limit: Int = 8): Result<List<AndroidUpcomingEvent>> = runCatching {
        val encoded = URLEncoder.encode(clubId, "UTF-8")
        parseUpcomingEvents(http.get("/v1/game-events?clubId=$encoded&includePast=true&summaryOnly=true&limit=$limit"))
    }

    fun fetchClubNetworkOnly(
        clubId: String,
        limit: Int,
        cancellation: AndroidHttpCancellation,
    ): List<AndroidUpcomingEvent> {
        val encoded = URLEncoder.encode(clubId, "UTF-8")
        // This is the same query as fetchClub, sent through getNetworkOnly with a cancellation
        // handle and without runCatching, so failures reach the caller as exceptions.
        val body = http.getNetworkOnly(
            path = "/v1/game-events?clubId=$encoded&includePast=true&summaryOnly=true&limit=$limit",
            cancellation = cancellation,
        )
        return parseUpcomingEvents(body)
    }

    fun fetchExact(eventId: String, token: String? = null): Result<AndroidUpcomingEvent> = runCatching {
        val client = if (token.isNullOrBlank()) http else http.withToken(token)
        val encoded = URLEncoder.encode(eventId, "UTF-8")
        // singleOrNull gives null both for zero events and for more than one, and both cases throw
        // game_event_missing.
        parseUpcomingEvents(client.get("/v1/game-events?gameId=$encoded&includePast=true&limit=1"))
            .singleOrNull() ?: throw IllegalStateException("game_event_missing")
    }

    fun register(
        eventId: String,
        nickname: String,
        token: String? = null,
        userId: String? = null,
        arrivalTime: String? = null,
    ): Result<AndroidRegistrationMutation> = runCatching {
        val body = registrationRequestBody(
            nickname = nickname,
            userId = userId,
            arrivalTime = arrivalTime,
            registrationSource = "android",
            providerBookingVersion = 1.takeUnless { userId.isNullOrBlank() },
        )
        parseRegistrationMutation(
            http.withToken(token)
                .postJson("/v1/game-events/${enc(eventId)}/registration", body),
        )
    }

    fun cancel(
        eventId: String,
        nickname: String,
        token: String? = null,
        userId: String? = null,
        fullParticipation: Boolean = true,
    ): Result<String> {
        // The participation endpoint is used only when all three conditions hold; otherwise the
        // nickname-based registration cancel is used.
        if (fullParticipation && !token.isNullOrBlank() && !userId.isNullOrBlank()) {
            return runCatching {
                val body = http.withToken(token)
                    .postJson("/v1/game-events/${enc(eventId)}/participation/cancel", JSONObject())
                // A reply where cancelled is missing or false counts as a failure; on success the
                // result is the event id itself.
                if (!JSONObject(body).optBoolean("cancelled")) {
                    throw IllegalStateException("cancellation_not_confirmed")
                }
                eventId
            }
        }
        return postRegistration(
            path = "/v1/game-events/${enc(eventId)}/registration/cancel",
            nickname = nickname,
            token = token,
            userId = userId,
        )
    }

    private fun postRegistration(
        path: String,
        nickname: String,
        token: String? = null,
        userId: String? = null,
        arrivalTime: String? = null,
        registrationSource: String? = null,
    ): Result<String> = runCatching {
        val body = registrationRequestBody(nickname, userId, arrivalTime, registrationSource)
        // Only a Registered mutation that carries a registrationId succeeds; any other mutation,
        // or a missing id, throws.
        when (val mutation = parseRegistrationMutation(http.withToken(token).postJson(path, body))) {
            is AndroidRegistrationMutation.Registered -> mutation.registrationId
                ?: throw IllegalStateException("unexpected_provider_booking_handoff")
            else -> throw IllegalStateException("unexpected_provider_booking_handoff")
        }
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
