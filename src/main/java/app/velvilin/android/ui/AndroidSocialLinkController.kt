/*
 * Runs a provider lookup on the given scope, then passes the URL to onURL or calls onError on any
 * failure. Each open cancels the previous job, and close cancels the current one, so request
 * tracks only the latest lookup.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.VelviLinSocialLinksApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
            load(provider)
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
