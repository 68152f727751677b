/*
 * Builds the club filter choices from upcoming events and filters events by the chosen club. The
 * "all clubs" label heads the list and, when selected, turns filtering off.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidUpcomingEvent

internal const val AndroidAllClubs = "Все клубы"

internal fun eventClubs(events: List<AndroidUpcomingEvent>): List<String> {
    // Names are trimmed, blanks dropped, duplicates removed and sorted, e.g. [" B", "A", "", "B"]
    // gives [AndroidAllClubs, "A", "B"].
    val clubs = events
        .map { it.club.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .sorted()
    return listOf(AndroidAllClubs) + clubs
}

/**
 * Trims before comparing, matching how eventClubs built the names.
 */
internal fun List<AndroidUpcomingEvent>.inClub(club: String): List<AndroidUpcomingEvent> =
    if (club == AndroidAllClubs) this else filter { it.club.trim() == club }

@Composable
internal fun AndroidGamesClubPills(
    clubs: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    // A list holding only the all-clubs entry means no named club, so no pills are drawn.
    if (clubs.size <= 1) return

    VelviLinPills(
        items = clubs,
        selected = selected,
        onSelect = onSelect,
        label = { it },
        tag = AndroidUiTags::gamesClub,
        modifier = Modifier.testTag("games_clubs")
    )
}
