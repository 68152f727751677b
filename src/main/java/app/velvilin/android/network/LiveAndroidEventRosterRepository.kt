/*
 * Manages an event's roster over HTTP with one fixed session token, running all network work on
 * the IO dispatcher. refresh reuses the shared events API to fetch one event, while add and remove
 * build roster URLs through path and parse the JSON reply themselves.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationMember
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LiveAndroidEventRosterRepository(
    private val token: String,
) : AndroidEventRosterRepository {
    private val http = VelviLinHttp(tokenProvider = { token })
    private val events = VelviLinEventsApi(http)

    override suspend fun refresh(eventId: String): AndroidUpcomingEvent =
        withContext(Dispatchers.IO) { events.fetchExact(eventId, token).getOrThrow() }

    override suspend fun add(
        eventId: String,
        clubId: String,
        nickname: String,
        playerId: String?,
    ): RegistrationMember = withContext(Dispatchers.IO) {
        val body = http.postJson(
            path = path(eventId),
            body = eventRosterAddRequestBody(clubId, nickname, playerId),
        )
        // The reply must hold a registration object with id and nickname, or
        // getJSONObject/getString throw; the middle field is always set to null.
        val member = JSONObject(body).getJSONObject("registration")
        RegistrationMember(member.getString("id"), null, member.getString("nickname"))
    }

    override suspend fun remove(eventId: String, clubId: String, registrationId: String) =
        withContext(Dispatchers.IO) {
            val query = "?clubId=${encode(clubId)}"
            val response = JSONObject(http.delete(path(eventId, registrationId) + query))
            // An HTTP success still fails unless the body has removed set to true.
            if (!response.optBoolean("removed")) error("registration_removal_unconfirmed")
        }

    private fun path(eventId: String, registrationId: String? = null): String {
        val encodedEvent = encode(eventId)
        // URLEncoder form-encodes, so eventId "a b" with registrationId "r/1" gives
        // "/v1/club/events/a+b/roster/r%2F1".
        val suffix = registrationId?.let { "/${encode(it)}" }.orEmpty()
        return "/v1/club/events/$encodedEvent/roster$suffix"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
