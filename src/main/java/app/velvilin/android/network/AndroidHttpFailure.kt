/*
 * Maps a thrown error onto a ClientFailureKind through ClientHttpPolicy.
 */
package app.velvilin.android.network

import app.velvilin.client.http.ClientFailureKind
import app.velvilin.client.http.ClientHttpPolicy
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The third flag is true only for an IOException that isn't a VelviLinHttpError. Errors without
 * an HTTP status pass status 0.
 */
fun clientFailure(error: Throwable): ClientFailureKind {
    val httpError = error as? VelviLinHttpError
    return ClientHttpPolicy.failure(
        httpError?.statusCode ?: 0,
        httpError?.errorCode,
        error is IOException && httpError == null,
        error is CancellationException || error is InterruptedException,
    )
}
