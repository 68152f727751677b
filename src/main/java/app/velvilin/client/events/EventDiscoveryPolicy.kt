/*
 * Filters event rows by optional city, club, day and registration constraints and returns
 * positions in the input list, ordered by start time on request.
 */
package app.velvilin.client.events

object EventDiscoveryPolicy {
    fun indices(
        rows: List<EventDiscoveryRow>,
        cityKey: String?,
        clubKey: String?,
        dayKey: String?,
        registeredIds: List<String>?,
        chronological: Boolean,
    ): List<Int> {
        // A null id list means no constraint, but an empty list matches no row.
        val allowed = registeredIds?.toSet()
        val indices = rows.indices.filter { rowIndex ->
            val row = rows[rowIndex]
            (allowed == null || row.id in allowed)
                && (cityKey == null || row.cityKey == cityKey)
                && (clubKey == null || row.clubKey == clubKey)
                && (dayKey == null || row.dayKey == dayKey)
        }
        return if (chronological) {
            indices.sortedWith(compareBy({ rows[it].startsAtSeconds }, { rows[it].titleKey }))
        } else indices
    }
}
