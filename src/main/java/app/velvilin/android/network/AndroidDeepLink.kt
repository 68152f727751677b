/*
 * Closed set of destinations the Android app can open from a link; each case carries only the
 * identifiers that destination needs.
 */
package app.velvilin.android.network

sealed class AndroidDeepLink {
    data class GameEvent(val id: String) : AndroidDeepLink()
    data class Games(val city: String?) : AndroidDeepLink()
    data class Broadcast(val id: String) : AndroidDeepLink()
    data class ClubInvite(val token: String) : AndroidDeepLink()
    data class ClubWeekDemo(val token: String) : AndroidDeepLink()
    /**
     * Stats and Profile carry no data, so each is a single shared instance.
     */
    data object Stats : AndroidDeepLink()
    data object Profile : AndroidDeepLink()
    data class HistoryImport(val clubId: String, val jobId: String) : AndroidDeepLink()
    data class Player(val id: String) : AndroidDeepLink()
    data class ClosedTable(val id: String) : AndroidDeepLink()
}
