/*
 * Filters, sort and paging window. Equality decides whether a new load is needed.
 */
package app.velvilin.client.history

data class HistoryQuery(
    val year: String = "",
    val kind: String = "all",
    val sort: String = "performance",
    val offset: Int = 0,
    val limit: Int = 500,
)
