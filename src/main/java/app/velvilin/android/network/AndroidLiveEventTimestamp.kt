/*
 * Strictly parses ISO-8601 timestamps with an optional fraction and either Z or a numeric offset
 * into a Date, returning null on any malformed input.
 */
package app.velvilin.android.network

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun parseLiveEventTimestamp(iso: String): Date? {
  val match = Regex("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})$").matchEntire(iso)
    ?: return null
  val offset = match.groupValues[3]
  if (offset != "Z") {
    val digits = offset.drop(1).replace(":", "")
    val hours = digits.take(2).toInt()
    val minutes = digits.takeLast(2).toInt()
    // Offsets beyond ±18:00 or with minutes over 59 are rejected, so "+18:30" yields null.
    if (hours > 18 || minutes > 59 || (hours == 18 && minutes != 0)) return null
  }
  val normalized = buildString {
    append(match.groupValues[1])
    append('.')
    // The fraction is cut or padded to milliseconds: "5" becomes "500" and "123456" becomes "123".
    append(match.groupValues[2].padEnd(3, '0').take(3))
    append(if (offset == "Z") "+0000" else offset.replace(":", ""))
  }
  return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
    .apply { isLenient = false }
    .let { format ->
      val pos = ParsePosition(0)
      // Returns null unless the whole normalized string was consumed.
      format.parse(normalized, pos)?.takeIf { pos.index == normalized.length }
    }
}
