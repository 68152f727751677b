/*
 * Holds a navigation destination: a required tab plus optional ids, all null by default.
 */
package app.velvilin.android.ui

data class AndroidDeepLinkTarget(
    val tab: AndroidAppTab,
    val eventId: String? = null,
    val liveId: String? = null,
    val city: String? = null,
    val historyClubId: String? = null,
    val historyJobId: String? = null,
    val playerId: String? = null,
    val closedTableId: String? = null,
)
