/*
 * Projects upcoming events onto one month grid: event times are reduced to local dates and
 * grouped, and each day of the selected month is flagged for having any event or a registered one.
 * Helpers choose a starting date and step between months.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.eventDayKey
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeParseException
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Events whose day key is not an ISO date yield null and are left out of every calendar result.
 */
internal fun AndroidUpcomingEvent.calendarLocalDate(): LocalDate? =
    try {
        LocalDate.parse(eventDayKey(scheduledAt))
    } catch (_: DateTimeParseException) {
        null
    }

internal fun projectAndroidMonthCalendar(
    events: List<AndroidUpcomingEvent>,
    selectedDate: LocalDate,
    locale: Locale = Locale.getDefault(),
    isRegistered: (AndroidUpcomingEvent) -> Boolean = { false },
): AndroidMonthCalendarProjection {
    val month = YearMonth.from(selectedDate)
    val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek
    val weekdayHeaders = List(7) { offset -> firstDayOfWeek.plus(offset.toLong()) }
    val days = (1..month.lengthOfMonth()).map(month::atDay)
    val eventsByDate = events
        .mapNotNull { event -> event.calendarLocalDate()?.let { date -> date to event } }
        .groupBy({ it.first }, { it.second })

    // With the locale's week starting Monday (1) and the 1st on a Wednesday (3), (3 - 1 + 7) % 7
    // gives 2 blank cells.
    val firstDate = days.first()
    // Number of empty cells before the 1st of the month, relative to the locale's first weekday.
    val leadingBlankDays = (firstDate.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
    val calendarDays = days.map { date ->
        val dayEvents = eventsByDate[date].orEmpty()
        AndroidMonthCalendarDay(
            date = date,
            hasEvents = dayEvents.isNotEmpty(),
            hasRegisteredEvent = dayEvents.any(isRegistered),
        )
    }

    return AndroidMonthCalendarProjection(
        month = month,
        selectedDate = selectedDate,
        weekdayHeaders = weekdayHeaders,
        leadingBlankDays = leadingBlankDays,
        days = calendarDays,
        selectedEvents = eventsByDate[selectedDate].orEmpty(),
    )
}

/**
 * Earliest parsable event date, falling back to today when none parse.
 */
internal fun initialAndroidCalendarDate(
    events: List<AndroidUpcomingEvent>,
    today: LocalDate,
): LocalDate = events.mapNotNull(AndroidUpcomingEvent::calendarLocalDate).minOrNull() ?: today

internal fun shiftAndroidCalendarMonth(
    date: LocalDate,
    monthDelta: Long,
): LocalDate {
    val nextMonth = YearMonth.from(date).plusMonths(monthDelta)
    // Clamps the day into the target month, so January 31 shifted by one month becomes the last
    // day of February.
    return nextMonth.atDay(date.dayOfMonth.coerceAtMost(nextMonth.lengthOfMonth()))
}
