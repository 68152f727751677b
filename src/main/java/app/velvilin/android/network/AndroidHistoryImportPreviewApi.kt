/*
 * A suspending call that builds a preview string from a token, a job and a cancellation handle.
 */
package app.velvilin.android.network

interface AndroidHistoryImportPreviewApi {
    suspend fun create(
        token: String,
        job: AndroidHistoryImportJob,
        cancellation: AndroidHttpCancellation,
    ): String
}
