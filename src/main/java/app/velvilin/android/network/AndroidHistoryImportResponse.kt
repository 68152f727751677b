/*
 * Wraps the single import job decoded from a server response.
 */
package app.velvilin.android.network

data class AndroidHistoryImportResponse(
    val job: AndroidHistoryImportJob,
)
