/*
 * Filters club history entries with a case-insensitive substring search on the trimmed term. The
 * "ratings" and "tournaments" sections split entries by source kind, and any other section
 * includes everything.
 */
package app.velvilin.client.history

object ClubHistoryPolicy {
    fun matches(value: String, search: String): Boolean =
        value.lowercase().contains(search.trim().lowercase())

    fun includesTournament(section: String, sourceKind: String): Boolean = when (section) {
        "ratings" -> sourceKind == "rating"
        "tournaments" -> sourceKind != "rating"
        else -> true
    }
}
