/*
 * Holds a table's strength summary; medianElo and tier default to empty.
 */
package app.velvilin.android.network

data class AndroidTableStrength(
    val title: String,
    val knownPlayers: Int,
    val totalPlayers: Int,
    val medianElo: Double = 0.0,
    val tier: String = ""
)
