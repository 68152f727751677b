/*
 * Runs a browser-based VK sign-in round trip. start builds an auth request, saves it in the
 * pending store with the link-proof flag and the current owner, and opens its authorize URL.
 * complete later accepts the redirect only when the stored request, the owner's pending flow and
 * the URI's state parameter all match; it then parses the redirect, clears the store and reports
 * through onResult.
 */
package app.velvilin.android

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import app.velvilin.android.network.AndroidVkAuthCode
import app.velvilin.android.network.createAndroidVkAuthRequest
import app.velvilin.android.network.parseAndroidVkRedirect
import app.velvilin.android.session.AndroidVkPendingStore

class AndroidVkSignIn(
    private val activity: ComponentActivity,
    private val pending: AndroidVkPendingStore = AndroidVkPendingStore(activity),
    private val owner: () -> String? = { null },
    private val onResult: (Result<AndroidVkAuthCode>, Boolean, String) -> Unit,
) {
    fun start(linkProof: Boolean = false): String {
        val request = createAndroidVkAuthRequest()
        pending.save(request, linkProof, owner())
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.authorizeUrl)))
        } catch (e: Exception) {
            // Clearing before reporting leaves no saved request for a later complete to match
            // after a failed launch.
            pending.clear()
            onResult(Result.failure(e), linkProof, request.state)
        }
        return request.state
    }

    fun complete(uri: Uri?) {
        val request = pending.load() ?: return
        val (pendingState, _) = pendingFlow() ?: return
        if (pendingState != request.state) {
            return
        }

        if (uri?.getQueryParameter("state") != request.state) {
            return
        }
        val linkProof = pending.isLinkProof()

        val result = parseAndroidVkRedirect(uri, request)
        pending.clear()
        onResult(
            if (result != null) Result.success(result) else Result.failure(IllegalStateException("vk_redirect")),
            linkProof,
            request.state,
        )
    }

    fun pendingFlow(): Pair<String, Boolean>? = pending.flow(owner())

    fun cancelPending() {
        pending.clear()
    }

    fun isRedirect(uri: Uri?): Boolean =
        uri?.scheme?.startsWith("vk") == true && uri.host == "vk.ru"
}
