/*
 * Parses UTC ISO timestamps, with or without milliseconds, into dates that feed a day key, a short
 * Russian day label and epoch millis.
 */
package app.velvilin.android.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Patterns are tried in order and the first one that parses wins; a parse failure yields null
 * instead of throwing.
 */
internal fun parseEventDate(iso: String): Date? =
    listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(iso)
        }.getOrNull()
    }

/**
 * The day is formatted in the device's default time zone, so it can differ from the UTC date;
 * unparseable input falls back to its first ten characters.
 */
internal fun eventDayKey(iso: String): String = parseEventDate(iso)
    ?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) }
    ?: iso.take(10)

internal fun eventDayLabel(iso: String): String = parseEventDate(iso)
    ?.let { SimpleDateFormat("d MMM", Locale("ru")).format(it) }
    ?: iso.take(10)

internal fun parseEventMillis(iso: String): Long? = parseEventDate(iso)?.time
