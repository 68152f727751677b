/*
 * Shows a highlighted confirmation card for a player who has signed up, and lets them add the
 * event to the device calendar. The card shows the nickname, or a fallback line when it is blank,
 * and the arrival-time label found by nickname. Its button calls openEventCalendar, which builds a
 * calendar insert intent from the event's start time, place and computed end time.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidArrivalTime
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.GameEveningClock
import app.velvilin.android.network.parseEventMillis

@Composable
internal fun AndroidGamesReceipt(event: AndroidUpcomingEvent, nickname: String) {
    val context = LocalContext.current
    VelviLinCard(modifier = Modifier.testTag("games_receipt"), highlighted = true) {
        Text("Вы записаны", style = MaterialTheme.typography.titleMedium)
        Text(
            if (nickname.isBlank()) "Место в списке игроков подтверждено." else "Ник: $nickname",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The map lookup returns null when the nickname has no entry, and that null is passed to
        // AndroidArrivalTime.label.
        Text(AndroidArrivalTime.label(event.arrivalTimes[nickname]))
        // The click lambda is remembered per context and event, so recomposition reuses it until
        // either one changes.
        val add = remember(context, event) { { openEventCalendar(context, event) } }
        VelviLinPrimaryButton(
            title = "Добавить в календарь",
            onClick = add,
            modifier = Modifier.testTag("games_calendar"),
        )
    }
}

fun openEventCalendar(context: Context, event: AndroidUpcomingEvent) {
    // If the start time cannot be parsed, the function returns early and no calendar screen opens.
    val start = parseEventMillis(event.scheduledAt) ?: return
    // Blank parts are dropped: venue "Hall", an empty address and city "Town" give "Hall, Town".
    val place = listOf(event.venueName, event.address, event.city).filter { it.isNotBlank() }.joinToString(", ")
    val intent = Intent(Intent.ACTION_INSERT).apply {
        data = CalendarContract.Events.CONTENT_URI
        putExtra(CalendarContract.Events.TITLE, event.title)
        putExtra(CalendarContract.Events.EVENT_LOCATION, place)
        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
        putExtra(CalendarContract.EXTRA_EVENT_END_TIME, GameEveningClock.endMillis(start, event.timezone))
    }
    // A missing calendar app is ignored.
    runCatching { context.startActivity(intent) }
}
