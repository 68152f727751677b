/*
 * Posts an activity ping for a captured user identity to "/v1/me/activity", tagged with a feature
 * that defaults to foreground. The caller suspends while the request runs as a Runnable on the io
 * dispatcher, and the outcome resumes the continuation. Coroutine cancellation reaches the request
 * through the AndroidHttpCancellation handed to postJson, whose disconnect action is dispatched
 * onto Dispatchers.IO. The captured identity is checked first, so a ping is never sent for a blank
 * or superseded session.
 */
package app.velvilin.android.activity

import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.VelviLinHttp
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class AndroidForegroundActivitySender(
    private val isCurrent: (AndroidActivityIdentity) -> Boolean,
    private val http: VelviLinHttp = VelviLinHttp(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun send(captured: AndroidActivityIdentity) {
        send(captured, AndroidActivityFeature.FOREGROUND)
    }

    suspend fun send(captured: AndroidActivityIdentity, feature: AndroidActivityFeature) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val cancellation = AndroidHttpCancellation { disconnect ->
                Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable(disconnect))
            }
            // Cancelling the suspended caller cancels the handle that postJson also receives.
            continuation.invokeOnCancellation { cancellation.cancel() }
            io.dispatch(continuation.context, Runnable {
                // Skips all work if the caller was cancelled before this Runnable got to run.
                if (!continuation.isActive) return@Runnable
                runCatching {
                    // Blank credentials, or an identity that isCurrent no longer accepts, end the
                    // call with a CancellationException instead of sending the request.
                    if (captured.userId.isBlank() || captured.token.isBlank() || !isCurrent(captured)) {
                        throw CancellationException("Activity session changed")
                    }
                    // Checked again after the identity test so the request does not start after
                    // cancellation has already happened.
                    cancellation.throwIfCancelled()
                    http
                        .withToken(captured.token)
                        .postJson(
                            "/v1/me/activity",
                            JSONObject()
                                .put("platform", "android")
                                .put("feature", feature.apiValue),
                            cancellation,
                        )
                }.fold(
                    onSuccess = { continuation.resume(Unit) },
                    onFailure = { continuation.resumeWithException(it) },
                )
            })
        }
}
