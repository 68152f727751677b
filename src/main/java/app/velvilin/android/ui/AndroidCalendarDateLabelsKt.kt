@file:JvmName("AndroidCalendarDateLabelsKt")

package app.velvilin.android.ui

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/** Full date label with weekday, day, month and year in the given locale. */
fun calendarFullDateLabel(date: LocalDate, locale: Locale): String =
    SimpleDateFormat("EEEE, d MMMM yyyy", locale).format(GregorianCalendar(date.year, date.monthValue - 1, date.dayOfMonth, 12, 0).time)

/** Agenda date label with weekday, day and month, without the year. */
fun calendarAgendaDateLabel(date: LocalDate, locale: Locale): String =
    SimpleDateFormat("EEEE, d MMMM", locale).format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()))
