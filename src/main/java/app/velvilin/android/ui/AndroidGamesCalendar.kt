/*
 * Renders the games section: it picks a city, keeps the feed, club and date choices across
 * recreation, and narrows the events first by feed and then by the discovery filters. It then
 * shows a header with a calendar button, feed pills, an optional closed-table button and the
 * filters. After those comes a loading card, an empty card or one card per event. City changes are
 * written back with saveSavedCity, and open, toggle and calendar actions go to the caller's
 * callbacks.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.canCancelRegistration
import app.velvilin.android.network.isRegistered
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.loadSavedCityOrNull
import app.velvilin.android.session.saveSavedCity

/**
 * A null events list means loading, so it shows the loading card rather than an empty message;
 * busyId marks the one event whose card is shown as busy.
 */
@Composable
fun AndroidGamesCalendar(
    events: List<AndroidUpcomingEvent>?,
    error: String?,
    session: AndroidSession?,
    busyId: String?,
    nickname: String = "",
    onOpen: (AndroidUpcomingEvent) -> Unit,
    onToggle: (AndroidUpcomingEvent, Boolean) -> Unit,
    onClosedTable: () -> Unit = {},
    initialCity: String? = null,
    onOpenCalendar: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // The initializer runs only once per saved state, so later changes to initialCity or the
    // session city reach selectedCity only through the effect below.
    var selectedCity by rememberSaveable {
        mutableStateOf(openingGamesCity(initialCity, loadSavedCityOrNull(context), session?.city.orEmpty()))
    }
    // Re-runs whenever initialCity or the session city changes; a null result from gamesCityUpdate
    // leaves the current city and the saved value untouched.
    LaunchedEffect(initialCity, session?.city) {
        gamesCityUpdate(initialCity, loadSavedCityOrNull(context), session?.city.orEmpty())?.let {
            selectedCity = it
            saveSavedCity(context, it)
        }
    }
    // The feed is kept as its enum name so rememberSaveable can store it; a stored name that
    // matches no entry falls back to Upcoming.
    var feedName by rememberSaveable { mutableStateOf(AndroidGamesFeed.Upcoming.name) }
    val feed = AndroidGamesFeed.entries.firstOrNull { it.name == feedName } ?: AndroidGamesFeed.Upcoming
    var selectedClub by rememberSaveable { mutableStateOf("Все клубы") }
    var selectedDateFilter by rememberSaveable { mutableStateOf("Все дни") }
    val allEvents = events.orEmpty()
    // The canonical city is used both for filtering and as the argument to onOpenCalendar, so both
    // see the same spelling.
    val canonicalCity = canonicalGamesCity(selectedCity, allEvents.map(AndroidUpcomingEvent::city))
    // Both filters are null-safe calls, so a null events list stays null in visibleEvents and
    // selects the loading branch below.
    val filteredByFeed = events?.forFeed(feed, session?.userId, nickname)
    val visibleEvents = filteredByFeed?.forDiscovery(
        mode = feed,
        city = canonicalCity,
        club = selectedClub,
        day = selectedDateFilter
    )
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (feed == AndroidGamesFeed.Mine) "Мои записи" else "Ближайшие вечера",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // The calendar button is disabled while events are loading or when none exist.
            IconButton(
                onClick = { onOpenCalendar(canonicalCity) },
                modifier = Modifier.size(48.dp).testTag("games.calendar.open"),
                enabled = allEvents.isNotEmpty()
            ) { Icon(Icons.Outlined.CalendarMonth, "Открыть календарь") }
        }
        AndroidGamesFeedPills(selected = feed, onSelect = { feedName = it.name })
        // The closed-table button appears only in the Mine feed and only for a signed-in session.
        if (feed == AndroidGamesFeed.Mine && session != null) {
            VelviLinSecondaryButton(
                text = "Закрытый стол",
                onClick = onClosedTable,
                modifier = Modifier.testTag("games_closed_open")
            )
        }
        // Choosing a city resets club and date to their "all" values so a club or date from the
        // previous city cannot hide every event. It also persists the new city.
        if (allEvents.isNotEmpty() && feed == AndroidGamesFeed.Upcoming) {
            AndroidGamesDiscoveryFilters(
                events = allEvents,
                city = canonicalCity,
                onCity = {
                    selectedCity = it
                    selectedClub = "Все клубы"
                    selectedDateFilter = "Все дни"
                    saveSavedCity(context, it)
                },
                club = selectedClub,
                onClub = { selectedClub = it },
                day = selectedDateFilter,
                onDay = { selectedDateFilter = it }
            )
        }
        // The error gets its own card only while events are still visible; otherwise it becomes
        // the empty card's body below.
        if (error != null && !visibleEvents.isNullOrEmpty()) {
            EmptyInfoCard("Запись", error)
        }
        when {
            visibleEvents == null -> EmptyInfoCard(
                "Игры",
                "Загружаем календарь VelviLin."
            )

            // The body is picked in order: the error first, then the Mine-feed message, then a
            // city message unless the city is "Все города".
            visibleEvents.isEmpty() -> EmptyInfoCard(
                title = if (error == null) "Пока пусто" else "Игры",
                body = when {
                    error != null -> error
                    feed == AndroidGamesFeed.Mine -> "Пока нет записей на вечера."
                    canonicalCity != "Все города" -> "В $canonicalCity пока нет вечеров."
                    else -> "Открытых вечеров пока нет."
                }
            )

            else -> visibleEvents.forEach { event ->
                val registered = event.isRegistered(session?.userId, nickname)
                // Signed-in users can always toggle, and guests only when registration is enabled.
                // A guest may cancel when the event counts as registered by nickname, and a
                // signed-in user may cancel when canCancelRegistration allows it. onToggle passes
                // the current registered flag so the caller can tell a sign-up from a
                // cancellation.
                AndroidGamesEventCard(
                    event = event,
                    registered = registered,
                    canRegister = session != null || event.registrationEnabled,
                    canCancelRegistration = session == null && registered ||
                        session != null && event.canCancelRegistration(session.userId),
                    busy = busyId == event.id,
                    onOpen = { onOpen(event) },
                    onToggle = { onToggle(event, registered) }
                )
            }
        }
    }
}
