/*
 * Turns JSON registration rows and response bodies into lists and maps, and checks booking handoff
 * replies. The row parsers treat a null array as empty and share clean for trimming and null
 * handling. Several of them build the same fallback key, so their maps line up with the member
 * ids. parseRegistrationMutation picks between a finished registration and a booking handoff, and
 * parseProviderBookingHandoffStatus checks the later status reply for that handoff.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationMember
import org.json.JSONObject
import java.net.URI
import java.util.Locale

/**
 * The id falls back to "app:" plus the app user id, then to "row:" plus the index. For example,
 * row 3 with no id and appUserId "u7" gives "app:u7", and with neither it gives "row:3".
 */
fun parseRegistrationMembers(rows: org.json.JSONArray?): List<RegistrationMember> = buildList {
    if (rows == null) return@buildList
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        val appUserId = row.clean("appUserId").takeIf(String::isNotBlank)
        add(
            RegistrationMember(
                id = row.clean("id").ifBlank {
                    appUserId?.let { "app:$it" } ?: "row:${i}"
                },
                appUserId = appUserId,
                nickname = row.clean("nickname"),
            ),
        )
    }
}

/**
 * Uses the same id fallback as parseRegistrationMembers, so its keys match the member ids. Rows
 * without an avatar are left out, and a later duplicate id overwrites an earlier one.
 */
fun parseRegistrationAvatarUrlsById(rows: org.json.JSONArray?): Map<String, String> = buildMap {
    if (rows == null) return@buildMap
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        val appUserId = row.clean("appUserId").takeIf(String::isNotBlank)
        val id = row.clean("id").ifBlank {
            appUserId?.let { "app:$it" } ?: "row:${i}"
        }
        val avatarUrl = row.clean("avatarUrl").takeIf(String::isNotBlank)
        if (avatarUrl != null) {
            put(id, avatarUrl)
        }
    }
}

// Trimmed value of the key; JSON null and the literal "null" become an empty string.
private fun JSONObject.clean(key: String): String =
    if (isNull(key)) {
        ""
    } else {
        optString(key)
            .trim()
            .takeUnless { it == "null" }
            .orEmpty()
    }

/**
 * Keyed by trimmed nickname rather than by id. Rows with a blank time are skipped, and duplicate
 * nicknames keep the last time.
 */
fun parseArrivalTimes(rows: org.json.JSONArray?): Map<String, String> = buildMap {
    if (rows == null) return@buildMap
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        row.clean("arrivalTime").takeIf(String::isNotBlank)?.let { value ->
            put(row.clean("nickname"), value)
        }
    }
}

/**
 * Reads appUserId with optString instead of clean, so values are not trimmed and only blank
 * strings are filtered out.
 */
fun parseRegistrationUserIds(rows: org.json.JSONArray?): List<String> = buildList {
    if (rows == null) return@buildList
    for (i in 0 until rows.length()) {
        add(rows.getJSONObject(i).optString("appUserId"))
    }
}.filter(String::isNotBlank)

fun parseRegistrationNicknames(rows: org.json.JSONArray?): List<String> = buildList {
    if (rows == null) return@buildList
    for (i in 0 until rows.length()) {
        add(rows.getJSONObject(i).clean("nickname"))
    }
}.filter(String::isNotBlank)

/**
 * Throws IllegalArgumentException when the registration object or its id is missing or blank.
 */
fun parseRegistrationId(body: String): String {
    val id = JSONObject(body).optJSONObject("registration")?.optString("id").orEmpty()
    require(id.isNotBlank()) { "registration missing" }
    return id
}

/**
 * Keeps only rows that have both id and playerId, with no fallback key.
 */
fun parseRegistrationPlayerIdsById(rows: org.json.JSONArray?): Map<String, String> = buildMap {
    if (rows == null) return@buildMap
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        val id = row.clean("id")
        val playerId = row.clean("playerId")
        if (id.isNotBlank() && playerId.isNotBlank()) put(id, playerId)
    }
}

fun parseRegistrationArrivalsById(rows: org.json.JSONArray?): Map<String, AndroidRegistrationArrival> =
    buildMap {
        if (rows == null) return@buildMap
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // An entry is added even when both arrival fields are null.
            val id = row.clean("id").ifBlank {
                row.clean("appUserId").takeIf(String::isNotBlank)?.let { "app:$it" } ?: "row:${i}"
            }
            if (id.isBlank()) continue
            put(
                id,
                AndroidRegistrationArrival(
                    time = row.clean("arrivalTime").takeIf(String::isNotBlank),
                    intent = row.clean("arrivalIntent").takeIf(String::isNotBlank),
                ),
            )
        }
    }

fun parseRegistrationGoMafiaEloById(rows: org.json.JSONArray?): Map<String, Double> =
    buildMap {
        if (rows == null) return@buildMap
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val id = row.clean("id").ifBlank {
                row.clean("appUserId").takeIf(String::isNotBlank)?.let { "app:$it" } ?: "row:${i}"
            }
            // A missing or non-numeric value becomes NaN through the default. NaN, infinities,
            // zero and negatives are all dropped: -5 gives no entry, while 1520.5 is kept.
            val elo = row.optDouble("goMafiaElo", Double.NaN)
                .takeIf { it.isFinite() && it > 0.0 }
            if (elo != null) put(id, elo)
        }
    }

// Only https links to the booking host on the default port, without user info or fragment.
fun isElevenBookingUrl(value: String): Boolean =
    runCatching {
        // A malformed value throws URISyntaxException, which is reported as false. A port of -1
        // means none was given.
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) == "booking.club.example" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null
    }.getOrDefault(false)

fun parseRegistrationMutation(body: String): AndroidRegistrationMutation {
    val root = JSONObject(body)
    val handoff = root.optJSONObject("bookingHandoff")
    // A handoff object takes priority over the registration id. Each field must be non-blank and
    // must not be the text "null", the id can be at most 200 characters, and the url must pass
    // isElevenBookingUrl.
    if (handoff != null) {
        val id = handoff.optString("id")
        val url = handoff.optString("bookingUrl")
        val expiresAt = handoff.optString("expiresAt")
        require(
            id.isNotBlank() &&
                id != "null" &&
                id.length <= 200 &&
                isElevenBookingUrl(url) &&
                expiresAt.isNotBlank() &&
                expiresAt != "null",
        ) { "invalid_provider_booking_handoff" }
        return AndroidRegistrationMutation.BookingHandoffRequired(
            ProviderBookingHandoff(id = id, bookingUrl = url, expiresAt = expiresAt),
        )
    }
    return AndroidRegistrationMutation.Registered(parseRegistrationId(body))
}

fun parseProviderBookingHandoffStatus(body: String): ProviderBookingHandoffStatus {
    val root = JSONObject(body)
    val status = root.optString("status")
    require(status in setOf("pending", "confirmed", "expired", "revoked")) {
        "invalid_provider_booking_status"
    }
    val registrationId = root.optJSONObject("registration")
        ?.optString("id")
        ?.takeIf { it.isNotBlank() && it != "null" }
    // A confirmed status must name its registration, while the other statuses may leave it null.
    require(status != "confirmed" || !registrationId.isNullOrBlank()) {
        "invalid_provider_booking_status"
    }
    return ProviderBookingHandoffStatus(status, registrationId)
}
