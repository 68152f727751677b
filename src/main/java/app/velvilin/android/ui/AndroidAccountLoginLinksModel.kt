/*
 * Drives a Compose screen that links a second login to the current account: it loads the link
 * methods, gets a proof token from an email sign-in or a given token, previews the target account
 * and then confirms the link. Every operation goes through the private launch helper, which sets
 * busy, clears error and records a fresh operation id. Only the job holding the newest id may
 * clear busy, and close replaces that id before cancelling. The proof token and the preview are
 * cleared together by clearProof.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AccountLoginPreview
import app.velvilin.android.network.accountLinkConfirmError
import app.velvilin.android.network.accountLinkLoadError

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class AndroidAccountLoginLinksModel(
    private val source: AndroidAccountLoginLinksSource,
    private val scope: CoroutineScope,
) {
    var methods by mutableStateOf<List<String>>(emptyList())
        private set
    var preview by mutableStateOf<AccountLoginPreview?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var linked by mutableStateOf(false)
        private set

    /**
     * Token that confirm needs; prove keeps it only when the preview is not already linked.
     */
    private var proofToken: String? = null
    private var operation: Job? = null
    /**
     * Compared in launch's finally block; each launch and close replace it.
     */
    private var operationId = UUID.randomUUID()

    fun load() {
        launch {
            try {
                val loaded = source.methods()
                // Throws CancellationException if the job was cancelled, for example by close; the
                // catch then returns, so a stale list is never written.
                ensureActive()
                methods = loaded
            } catch (error: Exception) {
                if (error is CancellationException) return@launch
                // In the catch, a cancelled job throws here and skips setting error.
                ensureActive()
                this@AndroidAccountLoginLinksModel.error = accountLinkLoadError(error)
            }
        }
    }

    fun connectEmail(email: String, password: String) = prove { source.signIn(email, password) }
    fun acceptToken(token: String) = prove { token }
    /**
     * Ignored while busy. It sets the same fixed message that prove shows when it fails.
     */
    fun failSecondLogin() {
        if (busy) return
        error = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0432\u0442\u043e\u0440\u043e\u0439 \u0432\u0445\u043e\u0434. \u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430."
    }

    /**
     * Runs only when a token and a preview are both held and no operation is running.
     */
    fun confirm() {
        val token = proofToken ?: return
        val pending = preview ?: return
        if (busy) return
        launch {
            try {
                source.confirm(token, pending.sourceUserId)
                ensureActive()
                clearProof()
                linked = true
                reloadMethods()
            } catch (error: Exception) {
                if (error is CancellationException) return@launch
                ensureActive()
                // The proof is cleared on failure too, so the user must prove the second login
                // again before retrying.
                clearProof()
                this@AndroidAccountLoginLinksModel.error = accountLinkConfirmError(error)
                return@launch
            }
            // Reached only after a successful confirm, because the failure branch returns. A
            // refresh failure leaves linked true and shows a separate fixed message.
            try {
                source.refresh()
            } catch (error: Exception) {
                if (error is CancellationException) return@launch
                ensureActive()
                this@AndroidAccountLoginLinksModel.error = "\u0412\u0445\u043e\u0434\u044b \u0441\u0432\u044f\u0437\u0430\u043d\u044b. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0444\u0438\u043b\u044c, \u0447\u0442\u043e\u0431\u044b \u0443\u0432\u0438\u0434\u0435\u0442\u044c \u043f\u0440\u0430\u0432\u0430 \u0438 \u0434\u0430\u043d\u043d\u044b\u0435."
            }
        }
    }

    /**
     * Clears only the held proof and does not cancel a running job.
     */
    fun cancelPreview() = clearProof()
    fun close() {
        // Replacing the id first means the cancelled job's finally block leaves busy alone, so
        // busy is reset explicitly below.
        operationId = UUID.randomUUID()
        operation?.cancel()
        operation = null
        clearProof()
        busy = false
    }

    /**
     * linked is reset at the start. An already linked target skips storing the proof and just
     * reloads methods.
     */
    private fun prove(loadToken: suspend () -> String) {
        if (busy) return
        clearProof()
        linked = false
        launch {
            try {
                val token = loadToken()
                ensureActive()
                val loadedPreview = source.preview(token)
                ensureActive()
                if (loadedPreview.alreadyLinked) {
                    linked = true
                    reloadMethods()
                } else {
                    proofToken = token
                    preview = loadedPreview
                }
            } catch (error: Exception) {
                if (error is CancellationException) return@launch
                ensureActive()
                this@AndroidAccountLoginLinksModel.error = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0432\u0442\u043e\u0440\u043e\u0439 \u0432\u0445\u043e\u0434. \u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430."
            }
        }
    }

    private suspend fun reloadMethods() {
        // On failure the previous list is kept. Cancellation is rethrown so the caller's job
        // stops.
        methods = try {
            source.methods()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            methods
        }
    }

    /**
     * Does not cancel an earlier job; it only replaces the operation reference and the id.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        val id = UUID.randomUUID()
        operationId = id
        busy = true
        error = null
        operation = scope.launch {
            try {
                block()
            } finally {
                // Only the latest operation may clear the busy flag.
                if (operationId == id) busy = false
            }
        }
    }

    private fun clearProof() {
        preview = null
        proofToken = null
    }
}
