/*
 * Holds one history import job as an immutable value: its status, requested years, source cursor
 * and summary.
 */
package app.velvilin.android.network

data class AndroidHistoryImportJob(
    val id: String,
    val clubId: String,
    val status: AndroidHistoryImportStatus,
    val requestedYears: List<Int>,
    val errorMessage: String?,
    val sourceCursor: AndroidHistoryImportSourceCursor?,
    val summary: AndroidHistoryImportSummary,
)
