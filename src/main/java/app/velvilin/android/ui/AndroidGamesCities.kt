/*
 * Builds and applies the city filter for upcoming events. eventCities produces the choices with
 * the all-cities entry first, openingGamesCity picks a starting city, canonicalGamesCity and
 * matchGamesCity map a name onto a listed city through cityKey, and inCity keeps events whose city
 * has the same key.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidUpcomingEvent

internal const val AndroidAllCities = "Все города"

/**
 * Duplicates are dropped only when exactly equal after trimming, so names differing by case or 'ё'
 * stay as separate entries.
 */
internal fun eventCities(events: List<AndroidUpcomingEvent>): List<String> =
    listOf(AndroidAllCities) + events.map { it.city.trim() }.filter { it.isNotEmpty() }.distinct().sorted()

// Comparison key for city names: trimmed, lowercased, with 'ё' treated as 'е'.
internal fun cityKey(value: String): String = value.trim().lowercase().replace('ё', 'е')

internal fun canonicalGamesCity(
    selected: String,
    knownCities: List<String>,
): String {
    if (selected.isBlank() || selected == AndroidAllCities) return AndroidAllCities
    // When no known city matches, the trimmed input is returned.
    return knownCities.firstOrNull { cityKey(it) == cityKey(selected) }
        ?: selected.trim()
}

internal fun openingGamesCity(
    initial: String?,
    saved: String?,
    profileCity: String,
): String {
    val requested = initial?.trim().orEmpty()
    if (requested.isNotBlank()) return requested
    // A saved value wins over the profile city even when blank, and it is returned untrimmed.
    if (saved != null) return saved
    return profileCity.trim().ifBlank { AndroidAllCities }
}

internal fun matchGamesCity(
    candidate: String,
    cities: List<String>,
): String? {
    val key = cityKey(candidate)
    if (key.isEmpty()) return null
    return cities.firstOrNull { cityKey(it) == key }
}

internal fun List<AndroidUpcomingEvent>.inCity(city: String): List<AndroidUpcomingEvent> {
    // A blank or all-cities selection returns the list unfiltered.
    if (city.isBlank() || city == AndroidAllCities) return this
    val key = cityKey(city)
    return filter { cityKey(it.city) == key }
}

@Composable
internal fun AndroidGamesCityPills(
    cities: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Nothing is shown when there is at most one choice.
    if (cities.size <= 1) return
    VelviLinPills(
        items = cities,
        selected = selected,
        onSelect = onSelect,
        label = { it },
        tag = AndroidUiTags::gamesCity,
        modifier = Modifier.testTag("games_cities"),
    )
}
