/*
 * Holds the club, title and schedule of one cancelled evening, with its timezone.
 */
package app.velvilin.android.session

data class CancelledEveningHistoryEntry(
    val id: String,
    val clubId: String,
    val title: String,
    val scheduledAt: String,
    val timezone: String,
)
