/*
 * Carries a history import error code, which is also its message, plus an optional status code.
 */
package app.velvilin.android.network

class AndroidHistoryImportApiException(
    val errorCode: String,
    val statusCode: Int? = null,
) : Exception(errorCode)
