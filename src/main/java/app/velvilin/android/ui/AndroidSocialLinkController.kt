/*
 * Runs a provider lookup on the IO dispatcher from the given scope, then passes the URL to onURL or
 * calls onError on any failure, back in the scope's context. Each open cancels the previous job, and
 * close cancels the current one, so request tracks only the latest lookup.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.VelviLinSocialLinksApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidSocialLinkController(
    private val scope: CoroutineScope,
    private val load: (String) -> Result<String>,
) {
    private var request: Job? = null

    fun open(
        provider: String,
        onURL: (String) -> Unit,
        onError: () -> Unit,
    ) {
        request?.cancel()
        request = scope.launch {
            withContext(Dispatchers.IO) { load(provider) }
                .onSuccess(onURL)
                .onFailure { onError() }
        }
    }

    fun close() {
        request?.cancel()
    }

    companion object {
        fun forSession(scope: CoroutineScope, token: String?): AndroidSocialLinkController =
            AndroidSocialLinkController(scope) { provider ->
                if (token.isNullOrBlank()) {
                    // A null or blank token fails right away without calling the API, so the
                    // caller's onError runs.
                    Result.failure(IllegalStateException("signed_out"))
                } else {
                    VelviLinSocialLinksApi().socialLinkUrl(token, provider)
                }
            }
    }
}
