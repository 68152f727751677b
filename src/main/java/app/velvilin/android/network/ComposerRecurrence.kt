/*
 * Recurrence request keeping dates and times as raw strings and weekdays as integers.
 */
package app.velvilin.android.network

data class ComposerRecurrence(
    val requestId: String,
    val startsOn: String,
    val weekdays: List<Int>,
    val startTime: String,
    val announcementLeadDays: Int,
    val announcementTime: String,
)
