/*
 * Turns game-event JSON into AndroidUpcomingEvent values and derives display text and registration
 * checks from them. parseUpcomingEvents maps each element of the events array and reads strings
 * through clean, so absent or literal "null" fields become empty and then take defaults. Each
 * per-field helper reads the registrations array separately. The registration checks hand the
 * parsed roster and viewer fields to RegistrationRoster, and formatEventWhen renders UTC
 * timestamps in Russian.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationRoster

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

fun AndroidUpcomingEvent.priceLabel(): String {
    if (priceCents <= 0) return ""
    // Cents are split into whole and fractional parts joined by a comma. In RUB, 12350 gives
    // "123,50 ₽", 150000 gives "1500 ₽" and 5 gives "0,05 ₽". Zero or negative gives "". Other
    // codes are uppercased, so "usd" shows as "USD".
    val major = priceCents / 100
    val minor = priceCents % 100
    val amount = if (minor == 0) "$major" else "$major,${minor.toString().padStart(2, '0')}"
    val currency = if (priceCurrency.equals("RUB", ignoreCase = true)) "₽" else priceCurrency.uppercase()
    return "$amount $currency"
}

fun AndroidUpcomingEvent.isRegistered(userId: String): Boolean {
    // Because userId is non-null here, the nickname is never used as a fallback.
    return isRegistered(userId, "")
}

fun AndroidUpcomingEvent.isRegistered(userId: String?, nickname: String): Boolean {
    // The nickname serves as a fallback only when no user id is known; otherwise it is replaced by
    // "".
    return RegistrationRoster.registered(
        members = registrationRoster(),
        userId = userId,
        nickname = if (userId == null) nickname else "",
        viewerUserId = viewerAppUserId,
        viewerRegistrationId = viewerRegistrationId,
    )
}

fun AndroidUpcomingEvent.canCancelRegistration(userId: String): Boolean {
    // When no roster member has this id, canCancel receives null as the member id.
    val member = registrationRoster().firstOrNull { it.appUserId == userId }
    return RegistrationRoster.canCancel(member?.appUserId, userId, viewerCancellationState)
}

fun parseUpcomingEvents(body: String): List<AndroidUpcomingEvent> {
    // A body without an events array yields an empty list; an element that is not an object makes
    // getJSONObject throw.
    val events = JSONObject(body).optJSONArray("events") ?: JSONArray()
    return List(events.length()) { index ->
        val event = events.getJSONObject(index)
        AndroidUpcomingEvent(
            id = event.clean("id").ifBlank { "event-$index" },
            title = event.clean("title"),
            club = event.clean("club").ifBlank { event.clean("clubName") },
            city = event.clean("city"),
            scheduledAt = event.clean("scheduledAt"),
            registrationEnabled = event.optBoolean("registrationEnabled", true),
            registrationCount = event.optInt("registrationCount"),
            registeredUserIds = parseRegistrationUserIds(event.optJSONArray("registrations")),
            viewerAppUserId = event.clean("viewerAppUserId"),
            viewerRegistrationId = event.clean("viewerRegistrationId"),
            viewerRegistrationSource = event.clean("viewerRegistrationSource"),
            viewerCancellationState = event.clean("viewerCancellationState"),
            viewerRegistrationNickname = event.clean("viewerRegistrationNickname"),
            description = event.clean("description"),
            venueName = event.clean("venueName"),
            address = event.clean("address"),
            judgeName = event.clean("assignedJudgeName"),
            tableCount = event.optInt("tableCount"),
            priceCents = event.optInt("effectivePriceCents"),
            priceCurrency = event.clean("effectivePriceCurrency").ifBlank { "RUB" },
            going = parseRegistrationNicknames(event.optJSONArray("registrations")),
            liveGameId = event.clean("liveGameId"),
            streamUrl = event.clean("streamUrl").ifBlank { event.clean("streamURL") },
            clubLogoUrl = event.clean("clubLogoUrl"),
            clubLogoBackground = event.clean("clubLogoBackground").ifBlank { "dark" },
            highlights = parseRosterHighlights(event.optJSONObject("rosterHighlights")),
            tableStrength = parseHighlightedStrength(event),
            timezone = event.clean("timezone").ifBlank { "Europe/Moscow" },
            arrivalTimes = parseArrivalTimes(event.optJSONArray("registrations")),
            clubId = event.clean("clubId"),
            status = event.clean("status").ifBlank { "scheduled" },
            registrationMembers = parseRegistrationMembers(event.optJSONArray("registrations")),
            registrationAvatarUrlsById = parseRegistrationAvatarUrlsById(event.optJSONArray("registrations")),
            posterUrl = event.clean("posterUrl"),
            registrationPlayerIdsById = parseRegistrationPlayerIdsById(event.optJSONArray("registrations")),
            registrationArrivalsById = parseRegistrationArrivalsById(event.optJSONArray("registrations")),
            registrationGoMafiaEloById = parseRegistrationGoMafiaEloById(event.optJSONArray("registrations")),
        )
    }
}

// Trimmed string value; missing, empty or literal "null" values become "".
private fun JSONObject.clean(key: String): String =
    if (isNull(key)) "" else optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()

fun formatEventWhen(iso: String, timezone: String? = null): String {
    val zone = TimeZone.getTimeZone("UTC")
    val formats = listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    // The pattern without milliseconds is tried first, then the one with milliseconds, both read
    // as UTC; a failed parse is swallowed.
    val date = formats.firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.parse(iso)
        }.getOrNull()
    } ?: return iso.replace('T', ' ').trimEnd('Z')
    val output = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
    // Without a timezone the output uses the JVM default zone, and an unknown zone id falls back
    // to GMT.
    timezone?.let { output.timeZone = TimeZone.getTimeZone(it) }
    return output.format(date)
}
