package app.velvilin.android.network

/**
 * Optional counters of a history import job's result summary; each is
 * null when not reported.
 */
data class AndroidHistoryImportSummary(
    val seasonCount: Int? = null,
    val ratingRowCount: Int? = null,
    val tournamentCount: Int? = null,
    val resultRowCount: Int? = null,
    val nominationCount: Int? = null,
    val winnerCount: Int? = null,
    val gameCount: Int? = null,
    val playerCount: Int? = null,
) {
}
