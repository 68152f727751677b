/*
 * Runs avatar uploads and deletes through a ProfileEditSession. Each call asks the session to
 * begin a request, then launches a coroutine that reads and sends the data on the IO dispatcher.
 * The Result is delivered only if the session accepts that request as finished. Reading, uploading
 * and deleting are injectable functions that default to the content resolver and
 * AndroidAuthenticatedHttpClient.
 */
package app.velvilin.android.session

import android.content.Context
import android.net.Uri

import app.velvilin.android.network.AndroidAuthenticatedHttpClient

import app.velvilin.client.profile.ProfileEditSession
import app.velvilin.client.profile.ProfileMutation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AndroidProfileAvatarController(
    context: Context,
    private val scope: CoroutineScope,
    private val readAvatar: (Uri) -> ByteArray? = { uri ->
        context.applicationContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    },
    private val uploadAvatar: (String, ByteArray) -> Result<AndroidSession> = { token, bytes ->
        AndroidAuthenticatedHttpClient.uploadProfileAvatar(token, bytes)
    },
    private val deleteAvatar: (String) -> Result<AndroidSession> = { token ->
        AndroidAuthenticatedHttpClient.deleteProfileAvatar(token)
    },
    private val owner: ProfileEditSession = ProfileEditSession(),
) {
    private var job: Job? = null

    fun upload(
        token: String,
        uri: Uri,
        completion: (Result<AndroidSession>) -> Unit,
    ): Boolean = run(token, ProfileMutation.AVATAR_UPLOAD, completion) {
        // A null read becomes an exception with the message avatar_unavailable, so the completion
        // gets a failed Result and no upload happens.
        val bytes = readAvatar(uri) ?: error("avatar_unavailable")
        uploadAvatar(token, bytes).getOrThrow()
    }

    fun delete(
        token: String,
        completion: (Result<AndroidSession>) -> Unit,
    ): Boolean = run(token, ProfileMutation.AVATAR_DELETE, completion) {
        deleteAvatar(token).getOrThrow()
    }

    private fun run(
        token: String,
        kind: ProfileMutation,
        completion: (Result<AndroidSession>) -> Unit,
        operation: () -> AndroidSession,
    ): Boolean {
        // If the session refuses to begin, nothing is launched and the caller gets false.
        val request = owner.begin(token, kind) ?: return false
        job = scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { operation() } }
            // If the job was cancelled during the IO work, for example by close, this throws and
            // the completion is skipped.
            ensureActive()
            if (owner.finish(request)) completion(result)
        }
        return true
    }

    fun close() {
        job?.cancel()
        owner.cancel()
    }
}
