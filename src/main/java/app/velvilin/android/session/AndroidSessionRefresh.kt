package app.velvilin.android.session

import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.client.http.ClientHttpPolicy

/** Returns the refreshed session, null when the failure rejects the credentials, otherwise the current session. */
fun resolveRefreshedSession(current: AndroidSession, result: Result<AndroidSession>): AndroidSession? {
    // A success returns its session directly.
    val failure = result.exceptionOrNull() ?: return result.getOrThrow()
    val http = failure as? VelviLinHttpError
    return current.takeIf {
        // A failure that is not an HTTP error is checked as status 0 with no error code for the
        // "/v1/me" request.
        !ClientHttpPolicy.rejectsCredentialsForRequest(http?.statusCode ?: 0, http?.errorCode, "/v1/me")
    }
}
