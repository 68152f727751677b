/*
 * One calendar date, flagged for having any events and a registered event.
 */
package app.velvilin.android.ui

import java.time.LocalDate

internal data class AndroidMonthCalendarDay(
    val date: LocalDate,
    val hasEvents: Boolean,
    val hasRegisteredEvent: Boolean,
)
