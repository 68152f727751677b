/*
 * Holds the state of one month grid: weekday header order, blank cells before the 1st, per-day
 * flags, and the selected date's events.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

internal data class AndroidMonthCalendarProjection(
    val month: YearMonth,
    val selectedDate: LocalDate,
    val weekdayHeaders: List<DayOfWeek>,
    val leadingBlankDays: Int,
    val days: List<AndroidMonthCalendarDay>,
    val selectedEvents: List<AndroidUpcomingEvent>,
)
