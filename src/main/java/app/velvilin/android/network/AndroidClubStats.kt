/*
 * Holds club statistics: required player and game counts and names, plus optional detail rows,
 * season choices and archive coverage.
 */
package app.velvilin.android.network

/**
 * All fields after players default to empty lists or null, so callers may omit them.
 */
data class AndroidClubStats(
    val uniquePlayers: Int,
    val gamesPlayed: Int,
    val players: List<String>,
    val games: List<String> = emptyList(),
    val summary: AndroidClubStatsSummary? = null,
    val playerRows: List<AndroidClubStatsPlayer> = emptyList(),
    val gameRows: List<AndroidClubStatsGame> = emptyList(),
    val methodology: AndroidClubStatsMethodology? = null,
    val club: AndroidClubStatsClub? = null,
    val season: Int? = null,
    val availableSeasons: List<Int> = emptyList(),
    val archiveCoverage: AndroidClubStatsArchiveCoverage? = null,
    val consiglierePlayers: List<AndroidClubStatsPlayer> = emptyList(),
)
