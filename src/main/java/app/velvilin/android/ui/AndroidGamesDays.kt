/*
 * Builds day filter choices from upcoming events and filters events by a day key. Each day pairs a
 * key, used for sorting, de-duplication and matching, with a label for display. The pills exchange
 * keys with the caller while showing labels.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.eventDayKey
import app.velvilin.android.network.eventDayLabel

internal const val AndroidAllDays = "Все дни"

/** One day choice: the event day key and its label. */
internal data class AndroidEventDay(val key: String, val label: String)

internal fun eventDays(events: List<AndroidUpcomingEvent>): List<AndroidEventDay> {
    /**
     * Events on the same day share a key, so only the first event's label survives, and days sort
     * by key rather than by label.
     */
    val days = events
        .map { AndroidEventDay(eventDayKey(it.scheduledAt), eventDayLabel(it.scheduledAt)) }
        .distinctBy { it.key }
        .sortedBy { it.key }
    /**
     * The all-days entry uses its label as its key, which is the value inDay checks to skip
     * filtering.
     */
    return listOf(AndroidEventDay(AndroidAllDays, AndroidAllDays)) + days
}

internal fun List<AndroidUpcomingEvent>.inDay(key: String): List<AndroidUpcomingEvent> =
    if (key == AndroidAllDays) this else filter { eventDayKey(it.scheduledAt) == key }

@Composable
internal fun AndroidGamesDayPills(
    days: List<AndroidEventDay>,
    selected: String,
    onSelect: (String) -> Unit
) {
    if (days.size <= 1) return
    // An unknown selected key, such as a day that no longer has events, highlights the first
    // entry, the all-days choice, without calling onSelect.
    val selectedDay = days.firstOrNull { it.key == selected } ?: days.first()

    VelviLinPills(
        items = days,
        selected = selectedDay,
        onSelect = { onSelect(it.key) },
        label = { it.label },
        tag = { AndroidUiTags.gamesDay(it.key) },
        modifier = Modifier.testTag("games_days")
    )
}
