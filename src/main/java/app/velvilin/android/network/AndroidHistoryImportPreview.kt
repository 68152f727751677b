/*
 * Turns a handoff URL into the link that opens the import preview. The handoff must be HTTPS on an
 * allowed host and default port, use a path from CLUB_OS_HANDOFF_PATHS, and carry no user info or
 * fragment. If the job's cursor names a tournament with full results, an encoded after parameter
 * pointing to that tournament's history page is appended. Otherwise the link gets an #integrations
 * fragment.
 */
package app.velvilin.android.network

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

private const val MAX_TOURNAMENT_ID_LENGTH = 128
private val ALLOWED_HANDOFF_HOSTS = setOf("clubhub.example", "app.clubhub.example")
private const val INVALID_HANDOFF_MESSAGE = "Не удалось открыть страницу предпросмотра. Повторите попытку."

internal fun buildHistoryImportPreviewUrl(
    handoff: String,
    job: AndroidHistoryImportJob,
): String {
    try {
        val url = URI(handoff)
        require(url.scheme.equals("https", ignoreCase = true))
        val host = url.host?.lowercase(Locale.ROOT)
        require(host != null && host in ALLOWED_HANDOFF_HOSTS)
        require(url.port == -1 || url.port == 443)
        require(url.rawUserInfo == null && url.rawFragment == null)
        require(url.rawPath in CLUB_OS_HANDOFF_PATHS)
        val rawQuery = requireNotNull(url.rawQuery)
        // Exactly one non-blank "handoff" parameter is accepted and an existing "after" is rejected.
        val queryKeys = rawQuery.split('&').map { it.substringBefore('=').decode() }
        require(queryKeys.count { it == "handoff" } == 1)
        require(rawQuery.split('&').any { it.substringBefore('=').decode() == "handoff" && it.substringAfter('=', "").decode().isNotBlank() })
        require(queryKeys.none { it == "after" })
        // Only the first explicit tournament id is used, and any further ids are ignored.
        val tournamentId = job.sourceCursor?.explicitTournamentIds?.firstOrNull()
        val targetPath = when {
            job.sourceCursor?.fullTournamentResults != true -> null
            tournamentId.isNullOrBlank() -> null
            else -> {
                // Both ids go into the target path unencoded, so they are rechecked as UUIDs here.
                require(isHistoryImportUuid(job.clubId) && isHistoryImportUuid(job.id))
                tournamentId.validateTournamentId()
                "/clubs/${job.clubId}/history/tournaments/${tournamentId.encodePathSegment()}?importJob=${job.id}"
            }
        }
        // The whole target path is encoded again as a query value, so tournament "a b" becomes
        // a%20b in the path and a%2520b in the after value.
        val suffix = if (targetPath == null) "#integrations" else "after=${targetPath.encodeQueryValue()}"
        val separator = if (targetPath == null) "#" else "&"
        if (targetPath == null) {
            return "$handoff$suffix"
        }
        return "$handoff$separator$suffix"
    } catch (_: Exception) {
        throw IllegalArgumentException(INVALID_HANDOFF_MESSAGE)
    }
}

private fun String.decode(): String = URLDecoder.decode(this, StandardCharsets.UTF_8.name())

private fun String.validateTournamentId() {
    require(!isBlank() && length <= MAX_TOURNAMENT_ID_LENGTH)
    require(!contains(".."))
    require(all { it != '/' && it != '\\' && !it.isISOControl() })
}

private fun String.encodePathSegment(): String = encodeComponent()

private fun String.encodeQueryValue(): String = encodeComponent()

/**
 * Percent-encodes every UTF-8 byte except letters, digits and -._~, so "é" (bytes C3 A9) becomes
 * %C3%A9.
 */
private fun String.encodeComponent(): String {
    val hex = "0123456789ABCDEF"
    return buildString {
        for (byte in toByteArray(StandardCharsets.UTF_8)) {
            // Masking removes Byte's sign to give 0..255, and bytes of 0x80 and up never match the
            // allowed ranges, so they are always escaped.
            val value = byte.toInt() and 0xff
            val char = value.toChar()
            if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "-._~") {
                append(char)
            } else {
                append('%')
                append(hex[value shr 4])
                append(hex[value and 0x0f])
            }
        }
    }
}

// C0 and C1 control characters.
private fun Char.isISOControl(): Boolean = this in '\u0000'..'\u001f' || this in '\u007f'..'\u009f'
