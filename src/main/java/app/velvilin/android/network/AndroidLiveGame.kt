/*
 * Holds one live game's summary, including its seated players, with optional fields defaulting to
 * empty.
 */
package app.velvilin.android.network

data class AndroidLiveGame(
    val id: String,
    val title: String,
    val liveStatus: String,
    val clubName: String,
    val tournamentName: String,
    val gameLabel: String,
    val judgeName: String,
    val eventCount: Int,
    val rolesVisibleToViewers: Boolean,
    val players: List<AndroidLivePlayer> = emptyList(),
    val tableStrength: AndroidTableStrength? = null,
    val winningTeam: String = "",
)
