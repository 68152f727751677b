/*
 * Obtains a web hand-off URL for a history-import job from the club web-session endpoint. The
 * token and both ids are checked before any network work, and only the club id is posted. The
 * result is the non-blank webHandoffUrl from the reply. Failures map to
 * AndroidHistoryImportApiException much as in the import API, except that HTTP errors keep their
 * status but always read request_failed.
 */
package app.velvilin.android.network

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpAndroidHistoryImportPreviewApi(
    private val http: VelviLinHttp = VelviLinHttp(),
) : AndroidHistoryImportPreviewApi {
    override suspend fun create(
        token: String,
        job: AndroidHistoryImportJob,
        cancellation: AndroidHttpCancellation,
    ): String = withContext(Dispatchers.IO) {
        if (token.isBlank()) {
            throw AndroidHistoryImportApiException("authentication_required", 401)
        }
        // Both the club id and the job id must be UUID-shaped, even though only clubId is sent.
        if (!isHistoryImportUuid(job.clubId) || !isHistoryImportUuid(job.id)) {
            throw AndroidHistoryImportApiException("invalid_response")
        }
        cancellation.throwIfCancelled()
        try {
            val raw = http.withToken(token).postJson(
                path = "/v1/club/me/web-session",
                body = JSONObject().put("clubId", job.clubId),
                cancellation = cancellation,
            )
            // A cancellation that arrives during the request throws here, so no URL is returned.
            cancellation.throwIfCancelled()
            // optString yields an empty string for a missing key and the text "null" for a JSON
            // null, so both are rejected as invalid_response.
            JSONObject(raw).optString("webHandoffUrl").takeIf { it.isNotBlank() && it != "null" }
                ?: throw AndroidHistoryImportApiException("invalid_response")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: AndroidHistoryImportApiException) {
            throw exception
        } catch (exception: VelviLinHttpError) {
            throw AndroidHistoryImportApiException("request_failed", exception.statusCode)
        } catch (_: Exception) {
            // Anything else, such as a malformed JSON body, becomes request_failed with no status.
            throw AndroidHistoryImportApiException("request_failed")
        }
    }
}
