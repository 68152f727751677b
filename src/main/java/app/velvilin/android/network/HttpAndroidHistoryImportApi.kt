/*
 * Loads and starts history-import jobs over HTTP. Both public calls go through request, which
 * checks the token and ids and builds the job path. It then runs the supplied HTTP operation on
 * the IO dispatcher between cancellation checks. Finally it decodes the reply and confirms it
 * describes the same club and job. Every failure except coroutine cancellation comes out as an
 * AndroidHistoryImportApiException.
 */
package app.velvilin.android.network

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpAndroidHistoryImportApi(
    private val http: VelviLinHttp = VelviLinHttp(),
) : AndroidHistoryImportApi {
    /**
     * Reads the job's current state with a network-only GET on the bare job path.
     */
    override suspend fun fetchJob(
        token: String,
        clubId: String,
        jobId: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidHistoryImportResponse =
        request(token, clubId, jobId, cancellation, endpointSuffix = "") { client, path ->
            client.getNetworkOnly(path, cancellation)
        }

    override suspend fun execute(
        token: String,
        clubId: String,
        jobId: String,
        cookieHeader: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidHistoryImportResponse {
        // The cookie header is checked before any token or id checks and before any request. If it
        // is blank, longer than 8,192 characters, or contains CR, LF or NUL, the call fails with
        // code 400.
        if (cookieHeader.isBlank()
            || cookieHeader.length > 8_192
            || cookieHeader.any { it == '\r' || it == '\n' || it == '\u0000' }
        ) {
            throw AndroidHistoryImportApiException("mafiauniverse_authentication_required", 400)
        }
        // Starts the import by posting the cookie header as JSON to the job path plus "/execute".
        return request(token, clubId, jobId, cancellation, endpointSuffix = "/execute") { client, path ->
            client.postJson(path, JSONObject().put("cookieHeader", cookieHeader), cancellation)
        }
    }

    private suspend fun request(
        token: String,
        clubId: String,
        jobId: String,
        cancellation: AndroidHttpCancellation,
        endpointSuffix: String = "",
        operation: (VelviLinHttp, String) -> String,
    ): AndroidHistoryImportResponse {
        if (token.isBlank()) {
            throw AndroidHistoryImportApiException("authentication_required", 401)
        }
        // This runs before the ids are interpolated into the URL path.
        requireHistoryImportIds(clubId, jobId)
        val path = "/v1/clubs/$clubId/history-imports/$jobId$endpointSuffix"
        return withContext(Dispatchers.IO) {
            // Checking before and after the call means a cancellation during the request throws
            // instead of returning the reply.
            cancellation.throwIfCancelled()
            try {
                val raw = operation(http.withToken(token), path)
                cancellation.throwIfCancelled()
                // Parsing raw into a JSONObject first makes non-JSON bodies fail here, and that
                // failure becomes request_failed. A decoded job for another club or id is rejected
                // as invalid_response.
                decodeHistoryImportResponse(JSONObject(raw).toString()).also { response ->
                    if (response.job.clubId != clubId || response.job.id != jobId) {
                        throw AndroidHistoryImportApiException("invalid_response")
                    }
                }
            } catch (exception: CancellationException) {
                // This is rethrown unchanged, so coroutine cancellation is not turned into
                // request_failed by the catch-all below.
                throw exception
            } catch (exception: AndroidHistoryImportApiException) {
                // Our own exceptions, including invalid_response above, pass through with their
                // original code.
                throw exception
            } catch (exception: VelviLinHttpError) {
                // Server errors keep their HTTP status, with the error code mapped through
                // knownHistoryImportError.
                throw AndroidHistoryImportApiException(
                    knownHistoryImportError(exception.errorCode),
                    exception.statusCode,
                )
            } catch (_: Exception) {
                throw AndroidHistoryImportApiException("request_failed")
            }
        }
    }
}
