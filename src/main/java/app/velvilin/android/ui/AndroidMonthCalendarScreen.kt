/*
 * The games month calendar: a month grid built by projectAndroidMonthCalendar, with days flagged
 * for events and registrations, month stepping, and the chosen day's events as calendar cards.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.canCancelRegistration
import app.velvilin.android.network.isRegistered
import app.velvilin.android.session.AndroidSession
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** A null events list is still loading; the grid then shows an empty month. */
@Composable
internal fun AndroidMonthCalendarScreen(
    events: List<AndroidUpcomingEvent>?,
    session: AndroidSession?,
    busyId: String?,
    nickname: String,
    error: String?,
    onClose: () -> Unit,
    onOpen: (AndroidUpcomingEvent) -> Unit,
    onToggle: (AndroidUpcomingEvent, Boolean) -> Unit,
) {
    // One locale is used for the month title, the projection and the full date label, so they stay
    // in the same language.
    val locale = Locale.getDefault()
    val all = events.orEmpty()
    // The key is whether events are loaded. When the list first arrives, the key flips from true
    // to false and the start date is picked again from the loaded events. Later refreshes keep the
    // user's chosen day, and rememberSaveable keeps it across configuration changes.
    var selectedDate by rememberSaveable(events == null) { mutableStateOf(initialAndroidCalendarDate(all, LocalDate.now())) }
    // The projection is rebuilt on every composition from the events and the selected date. The
    // lambda marks events where the viewer is registered, matched by user id or nickname.
    val projection = projectAndroidMonthCalendar(all, selectedDate, locale) { event ->
        event.isRegistered(session?.userId, nickname)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("games_month_calendar"),
        contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, modifier = Modifier.testTag("games.calendar.close")) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад")
                }
                // "LLLL" is the standalone month name, so the title shows the month as a name
                // followed by the four-digit year.
                Text(
                    projection.month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only selectedDate is stored. Stepping shifts that date by one month, and the
                // grid's month follows from the new date.
                IconButton(
                    onClick = { selectedDate = shiftAndroidCalendarMonth(selectedDate, -1) },
                    modifier = Modifier.testTag("games.calendar.previous"),
                ) { Icon(Icons.Default.KeyboardArrowLeft, "Предыдущий месяц") }
                IconButton(
                    onClick = { selectedDate = shiftAndroidCalendarMonth(selectedDate, 1) },
                    modifier = Modifier.testTag("games.calendar.next"),
                ) { Icon(Icons.Default.KeyboardArrowRight, "Следующий месяц") }
            }
        }
        // Tapping a day replaces selectedDate, which rebuilds the projection and the event list
        // below.
        item { AndroidMonthCalendarGrid(projection) { date -> selectedDate = date } }
        item {
            Text(calendarFullDateLabel(projection.selectedDate, locale), style = MaterialTheme.typography.titleSmall)
        }
        // A registration error is shown above the day's events and does not replace them.
        if (error != null) {
            item { EmptyInfoCard("Запись", error) }
        }
        if (projection.selectedEvents.isEmpty()) {
            item {
                VelviLinCard {
                    Text(
                        text = "На этот день пока нет открытых игр.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VelviLinReferenceType.body.copy(fontFamily = FontFamily.SansSerif),
                    )
                }
            }
        }
        // Items are keyed by event id, so each card keeps its place when the list changes.
        items(projection.selectedEvents, key = { event -> event.id }) { event ->
            val registered = event.isRegistered(session?.userId, nickname)
            // The third argument decides whether cancelling is allowed. Because && binds tighter
            // than ||, it is true without a session when the event counts as registered, or with a
            // session when canCancelRegistration allows it for that user.
            AndroidCalendarEventCard(
                event,
                registered,
                session == null && registered || session != null && event.canCancelRegistration(session.userId),
                busyId == event.id,
                locale,
                { onOpen(event) },
                { onToggle(event, registered) },
            )
        }
    }
}

/** Weekday headers, the blank cells before the 1st, then one cell per day of the month. */
@Composable
private fun AndroidMonthCalendarGrid(
    projection: AndroidMonthCalendarProjection,
    onSelect: (LocalDate) -> Unit,
) {
    // Null cells fill the week before the 1st. For example, 2 leading blanks and a 31-day month
    // give 33 cells, which make 5 rows, and the last row holds 5 cells.
    val cells: List<AndroidMonthCalendarDay?> = List(projection.leadingBlankDays) { null } + projection.days
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // Header order comes from the projection. The short names use the default locale, not
            // the locale passed to the screen.
            projection.weekdayHeaders.forEach { day ->
                Text(
                    day.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Each chunk of seven cells is one week row. Null cells keep their box but draw nothing.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                        if (day != null) {
                            AndroidMonthCalendarCell(day, day.date == projection.selectedDate) { onSelect(day.date) }
                        }
                    }
                }
                // Pads a short last week with spacers, so its cells stay the same width and
                // aligned with the columns above. In the example above, 2 spacers follow the 5
                // cells.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun AndroidMonthCalendarCell(day: AndroidMonthCalendarDay, selected: Boolean, onClick: () -> Unit) {
    // A selected day gets a translucent primary circle. Clip comes before background and
    // clickable, so both the fill and the touch ripple stay round.
    Column(
        Modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.24f) else Color.Transparent)
            .clickable(onClick = onClick)
            .testTag("games.calendar.day.${day.date}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Days with events use the stronger onSurface colour. Empty days are muted.
        Text(
            day.date.dayOfMonth.toString(),
            color = if (day.hasEvents) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A filled dot marks a day with events; it takes the primary colour when one of them holds
        // the viewer's registration.
        if (day.hasEvents) {
            Box(
                Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(if (day.hasRegisteredEvent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant),
            )
        }
    }
}
