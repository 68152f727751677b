/*
 * Reads handoff links from JSON and extends them with a club games route only after checking their
 * origin, path and query.
 */
@file:JvmName("VelviLinClubApiKt")

package app.velvilin.android.network

import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

/**
 * Raw paths must match exactly, so "/club" without the trailing slash is rejected.
 */
val CLUB_OS_HANDOFF_PATHS = setOf("/club/", "/web/club/")

fun parseWebHandoffUrl(body: String): String = JSONObject(body)
    .optString("webHandoffUrl")
    .takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("webHandoffUrl missing")

/** Validates a web handoff link and appends the requested club and its games view to it. */
fun appendClubOsGamesRoute(handoffUrl: String, clubId: String): String {
    // The clubId must parse as a UUID, so only hex digits and hyphens reach the query.
    runCatching { UUID.fromString(clubId) }.getOrElse { throw IllegalArgumentException("clubId invalid") }
    val uri = URI(handoffUrl)
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.host?.lowercase(Locale.ROOT) !in setOf("gameclub.example", "app.gameclub.example") ||
        (uri.port != -1 && uri.port != 443)
    ) throw IllegalArgumentException("web handoff origin invalid")
    if (uri.userInfo != null ||
        uri.fragment != null ||
        uri.rawPath !in CLUB_OS_HANDOFF_PATHS
    ) throw IllegalArgumentException("web handoff path invalid")
    // Query keys are compared after percent-decoding, so encoded spellings of handoff or route
    // keys still count.
    fun decodedKey(part: String) = URLDecoder.decode(part.substringBefore('='), StandardCharsets.UTF_8.name())
    val parts = uri.rawQuery?.split('&').orEmpty()
    // For example, "handoff=a&handoff=b" fails on a count of 2, and "handoff=" fails because its
    // decoded value is blank.
    if (parts.count { decodedKey(it) == "handoff" } != 1 || URLDecoder.decode(
            parts.single { decodedKey(it) == "handoff" }.substringAfter('=', ""),
            StandardCharsets.UTF_8.name(),
        ).isBlank()
    ) throw IllegalArgumentException("web handoff token missing")
    // Existing route keys are refused rather than overridden, so the appended values are the only
    // ones.
    if (parts.any { decodedKey(it) in setOf("clubId", "view", "editGame") }) {
        throw IllegalArgumentException("web handoff route already set")
    }
    val encodedClubId = URLEncoder.encode(clubId, StandardCharsets.UTF_8.name()).replace("+", "%20")
    // The query gets "?" when it is empty and "&" otherwise.
    val separator = if (uri.rawQuery.isNullOrEmpty()) "?" else "&"
    return "${uri.toASCIIString()}${separator}clubId=$encodedClubId&view=games"
}
