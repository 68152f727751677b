/*
 * Declares the two suspending history import calls, along with helpers that validate their ids and
 * reduce server error codes to a fixed set.
 */
package app.velvilin.android.network

interface AndroidHistoryImportApi {
    suspend fun execute(
        token: String,
        clubId: String,
        jobId: String,
        cookieHeader: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidHistoryImportResponse

    suspend fun fetchJob(
        token: String,
        clubId: String,
        jobId: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidHistoryImportResponse
}

/**
 * Both ids must pass isHistoryImportUuid; otherwise require throws IllegalArgumentException.
 */
internal fun requireHistoryImportIds(clubId: String, jobId: String) {
    require(isHistoryImportUuid(clubId) && isHistoryImportUuid(jobId)) {
        "Invalid history import identifier"
    }
}

/**
 * Codes outside the set, null included, become request_failed, and passing the membership test
 * guarantees that code is non-null before the assertion.
 */
internal fun knownHistoryImportError(code: String?): String = if (
    code in setOf(
        "mafiauniverse_authentication_required",
        "club_history_import_not_found",
        "club_history_import_forbidden",
        "mafiauniverse_club_integration_required",
        "club_history_import_not_executable",
        "invalid_response",
    )
) code!! else "request_failed"
