/*
 * Carries one ranked team whose string metrics default to an empty map.
 */
package app.velvilin.android.network

data class AndroidHistoryTeam(val id: String, val name: String, val rank: Int, val metrics: Map<String, String> = emptyMap())
