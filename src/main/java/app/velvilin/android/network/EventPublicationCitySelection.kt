/*
 * Result of the city policy: the chosen city, or null, and the selected destination ids.
 */
package app.velvilin.android.network

data class EventPublicationCitySelection(
    val city: String?,
    val connectionIds: Set<String>,
)
