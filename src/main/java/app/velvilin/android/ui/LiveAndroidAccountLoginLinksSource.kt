/*
 * Implements the login-links source by sending each call either to the auth API or to the links
 * API built from the constructor token. Every call runs on the IO dispatcher through the private
 * io helper, and refresh hands the fetched session to the onSession callback.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AccountLoginPreview
import app.velvilin.android.network.AndroidAccountLoginLinksApi
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android-клиент ссылок входа: все сетевые вызовы выполняются на Dispatchers.IO.
 */
internal class LiveAndroidAccountLoginLinksSource(
    private val token: String,
    private val onSession: (AndroidSession) -> Unit,
    private val auth: VelviLinAuthApi = VelviLinAuthApi(),
    private val api: AndroidAccountLoginLinksApi = AndroidAccountLoginLinksApi(token),
) : AndroidAccountLoginLinksSource {
    override suspend fun methods(): List<String> = io { api.methods() }

    // Повторная аутентификация возвращает токен сессии указанного аккаунта.
    override suspend fun signIn(email: String, password: String): String =
        io { auth.signIn(email, password).getOrThrow().token }

    /**
     * The token parameter shadows the constructor property, so this passes the link token given by
     * the caller, not the session token.
     */
    override suspend fun preview(token: String): AccountLoginPreview = io { api.preview(token) }

    override suspend fun confirm(token: String, sourceUserId: String) {
        io { api.confirm(token, sourceUserId) }
    }

    override suspend fun refresh() {
        // onSession is invoked inside the IO context, so the callback runs off the main thread; a
        // failed fetch throws from getOrThrow before the callback is reached.
        io { onSession(auth.fetchMe(token).getOrThrow()) }
    }

    /**
     * withContext suspends the caller until the block finishes and rethrows any exception it
     * raises.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
