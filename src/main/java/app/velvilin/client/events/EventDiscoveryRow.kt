/*
 * Precomputed keys of one event that discovery filters and sorts on.
 */
package app.velvilin.client.events

class EventDiscoveryRow(
    val id: String,
    val cityKey: String,
    val clubKey: String,
    val dayKey: String,
    val startsAtSeconds: Double,
    val titleKey: String,
)
