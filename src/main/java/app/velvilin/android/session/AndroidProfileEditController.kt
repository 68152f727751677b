/*
 * Saves one session's personal data (nickname and city) and uploads or deletes its avatar. The
 * save and the avatar controller share one ProfileEditSession, so only one write runs at a time;
 * busy and error are Compose state for the form. A saved session goes to onSaved. A failure the
 * HTTP policy classes as authentication reports the session's token to onAuthenticationRejected;
 * any other failure becomes the error text.
 */
package app.velvilin.android.session

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.clientFailure
import app.velvilin.android.network.saveAndroidPlayerProfile
import app.velvilin.client.http.ClientFailureKind
import app.velvilin.client.profile.ProfileEditPolicy
import app.velvilin.client.profile.ProfileEditSession
import app.velvilin.client.profile.ProfileMutation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidProfileEditController(
    context: Context,
    private val session: AndroidSession,
    private val scope: CoroutineScope,
    private val onSaved: (AndroidSession) -> Unit,
    private val onAuthenticationRejected: (String) -> Unit = {},
) {
    private val owner = ProfileEditSession()
    private val avatar = AndroidProfileAvatarController(context, scope, owner = owner)
    private var job: Job? = null

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun canSave(nickname: String): Boolean = !busy && ProfileEditPolicy.nicknameValid(nickname)

    fun save(nickname: String, city: String) {
        if (!canSave(nickname)) return
        val request = owner.begin(session.token, ProfileMutation.PROFILE) ?: return
        started()
        job = scope.launch {
            val result = withContext(Dispatchers.IO) { saveAndroidPlayerProfile(session.token, nickname, city) }
            // A cancelled job (close) throws here, so nothing is delivered.
            ensureActive()
            if (owner.finish(request)) complete(result, "Не удалось сохранить профиль")
        }
    }

    fun upload(uri: Uri) {
        if (avatar.upload(session.token, uri) { complete(it, "Не удалось загрузить фото") }) started()
    }

    fun deleteAvatar() {
        if (avatar.delete(session.token) { complete(it, "Не удалось удалить фото") }) started()
    }

    fun close() {
        job?.cancel()
        avatar.close()
    }

    private fun started() {
        busy = true
        error = null
    }

    private fun complete(result: Result<AndroidSession>, failure: String) {
        busy = false
        result.onSuccess(onSaved).onFailure {
            if (clientFailure(it) == ClientFailureKind.AUTHENTICATION) onAuthenticationRejected(session.token)
            else error = failure
        }
    }
}
