/*
 * Matches a linked id to an upcoming event or live game, first in lists already in memory and, for
 * events only, through a single server query whose failure is returned as a Result instead of
 * being thrown.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the upcoming event with [id] in [loaded]. Only when [loaded] lacks it and [provided] is
 * null is the event fetched by id on the IO dispatcher; a failed fetch yields null.
 */
internal suspend fun resolveLinkedEvent(
    id: String?,
    loaded: List<AndroidUpcomingEvent>?,
    provided: List<AndroidUpcomingEvent>?,
    token: String?,
    fetch: (eventId: String, bearerToken: String?) -> Result<AndroidUpcomingEvent?> = ::fetchLinkedEvent,
): AndroidUpcomingEvent? {
    // A null or blank id returns null before any lookup or fetch.
    if (id.isNullOrBlank()) return null
    loaded?.firstOrNull { it.id == id }?.let { return it }
    if (provided != null) return null
    return withContext(Dispatchers.IO) {
        fetch(id, token).getOrNull()
    }
}

internal fun fetchLinkedEvent(eventId: String, token: String? = null): Result<AndroidUpcomingEvent?> {
    return try {
        val encoded = URLEncoder.encode(eventId, "UTF-8")
        // A blank token counts as no token, so the request is built without an access token
        // reader.
        val http = if (token.isNullOrBlank()) VelviLinHttp() else VelviLinHttp(tokenProvider = { token })
        val events = parseUpcomingEvents(
            http.get("/v1/game-events?gameId=$encoded&includePast=true&limit=1"),
        )
        // The query asks for one row including past events, and the id is compared again, so a row
        // with a different id gives success(null).
        Result.success(events.firstOrNull { it.id == eventId })
    } catch (error: Throwable) {
        Result.failure(error)
    }
}

internal fun resolveLinkedLive(id: String?, games: List<AndroidLiveGame>?): AndroidLiveGame? {
    if (id == null || games == null) return null
    return games.firstOrNull { it.id == id }
}
