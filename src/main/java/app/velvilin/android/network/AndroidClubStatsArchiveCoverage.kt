/*
 * Holds archive coverage counts and source details; all fields are nullable, so missing differs
 * from zero.
 */
package app.velvilin.android.network

data class AndroidClubStatsArchiveCoverage(
    val sourceKey: String?,
    val sourceCutoff: String?,
    val historicalGames: Int?,
    val nativeGames: Int?,
    val reviewGames: Int?,
    val separateFormatGames: Int?,
    val consigliereEntries: Int?,
    val unresolvedIdentities: Int?,
    val historyUrl: String?,
)
