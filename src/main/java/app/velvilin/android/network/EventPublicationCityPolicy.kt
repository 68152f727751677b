/*
 * Decides which city an event is published to and which destination ids are selected, working from
 * a list of ComposerDestination. Cities come from the destinations' own city fields and are
 * matched by trimmed text, while destinations with a blank or null city are global and can sit
 * beside any city. Every call recomputes the cities from the list it is given and returns a fresh
 * EventPublicationCitySelection. The caller starts with initial and then passes the latest
 * selection into selectCity and toggle.
 */
package app.velvilin.android.network

object EventPublicationCityPolicy {
    /**
     * Names that match after trimming merge into one entry, blank or null cities are dropped, and
     * the result is sorted ignoring case.
     */
    fun cities(connections: List<ComposerDestination>): List<String> = connections.asSequence()
        .mapNotNull { it.city.clean() }
        .groupBy { it.key() }
        .values
        .map { variants -> variants.minWith(compareBy { it.lowercase() }) }
        .sortedWith(compareBy { it.lowercase() })

    fun initial(
        connections: List<ComposerDestination>,
        preferredCity: String?,
    ): EventPublicationCitySelection {
        val cities = cities(connections)
        // With no named city, every available destination is preselected and the city stays null.
        if (cities.isEmpty()) return EventPublicationCitySelection(
            city = null,
            connectionIds = connections.filter(ComposerDestination::available).map(ComposerDestination::id).toSet(),
        )
        // A single city is taken outright. With several, the preferred city must match by trimmed
        // text, or nothing is selected: for cities [A, B] and a null preference, the result is a
        // null city and an empty set. Global destinations are not preselected here.
        val city = cities.singleOrNull() ?: cities.firstOrNull { it.key() == preferredCity.key() }
            ?: return EventPublicationCitySelection(null, emptySet())
        return EventPublicationCitySelection(
            city = city,
            connectionIds = connections.filter { it.available && it.city.key() == city.key() }
                .map(ComposerDestination::id)
                .toSet(),
        )
    }

    fun selectCity(
        city: String?,
        connections: List<ComposerDestination>,
        current: EventPublicationCitySelection,
    ): EventPublicationCitySelection {
        // An unknown or null city clears the whole selection, global ids included.
        val selectedCity = cities(connections).firstOrNull { it.key() == city.key() }
            ?: return EventPublicationCitySelection(null, emptySet())
        // Only global ids that were already selected survive a city change, while every available
        // destination of the new city is selected.
        val globalIds = connections.filter { it.available && it.city.clean() == null }
            .map(ComposerDestination::id)
            .toSet()
        val cityIds = connections.filter { it.available && it.city.key() == selectedCity.key() }
            .map(ComposerDestination::id)
            .toSet()
        return EventPublicationCitySelection(
            city = selectedCity,
            connectionIds = cityIds + (current.connectionIds intersect globalIds),
        )
    }

    fun toggle(
        id: String,
        connections: List<ComposerDestination>,
        current: EventPublicationCitySelection,
    ): EventPublicationCitySelection {
        val connection = connections.firstOrNull { it.id == id && it.available } ?: return current
        val cities = cities(connections)
        // With one city and no current city, no city restriction applies; otherwise toggles are
        // limited to the current city.
        val requiresCity = cities.size > 1 || current.city != null
        // A destination bound to another city is refused and current comes back unchanged; global
        // destinations pass this check.
        if (requiresCity && connection.city.clean() != null && connection.city.key() != current.city.key()) return current
        return current.copy(connectionIds = current.connectionIds.toMutableSet().apply {
            // add returns false when the id is already present, so the id flips membership.
            if (!add(id)) remove(id)
        })
    }

    fun visible(
        connections: List<ComposerDestination>,
        selectedCity: String?,
    ): Pair<List<ComposerDestination>, List<ComposerDestination>> {
        val cities = cities(connections)
        // Without named cities, all destinations go in the first list and the second is empty.
        if (cities.isEmpty()) return connections to emptyList()
        // The first list holds the selected city's destinations, or is empty when no city is
        // selected, and the second holds the global ones; unavailable destinations are kept in
        // both.
        val specificCity = selectedCity?.let { city ->
            connections.filter { it.city.key() == city.key() }
        }.orEmpty()
        val global = connections.filter { it.city.clean() == null }
        return specificCity to global
    }

    /**
     * True only when more than one distinct trimmed city exists.
     */
    fun requiresChoice(connections: List<ComposerDestination>): Boolean = cities(connections).size > 1

    /**
     * A null city gives false; the match uses trimmed text and needs at least one available
     * destination.
     */
    fun hasAvailableConnections(city: String?, connections: List<ComposerDestination>): Boolean =
        city != null && connections.any {
            it.available && it.city.key() == city.key()
        }
}

/**
 * Null or whitespace-only text becomes null.
 */
private fun String?.clean(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Blank and null cities share one key that differs from every named city's key.
 */
private fun String?.key(): String = clean() ?: ""
