/*
 * Formats a live event's timestamp as a local wall-clock time for display.
 */
package app.velvilin.android.network

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Returns the event time in local `HH:mm:ss`, or an em dash when the
 * timestamp cannot be parsed.
 */
internal fun formatLiveEventAt(
  iso: String,
  timeZone: TimeZone = TimeZone.getDefault(),
): String {
  val date = parseLiveEventTimestamp(iso)
    ?: return "\u2014"
  // The parsed instant is shown in the supplied zone, and only the time of day is kept, so the
  // date is dropped.
  return SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    .apply { this.timeZone = timeZone }
    .format(date)
}
