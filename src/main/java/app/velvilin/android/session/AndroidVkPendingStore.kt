/*
 * Keeps the state, verifier, redirect and authorize URL of a pending VK sign-in in private
 * preferences, so the flow can resume when the external callback returns. It also stores whether
 * the flow is a link proof and which account started it. flow hands back the state only when the
 * account policy allows the current owner to resume.
 */
package app.velvilin.android.session

import android.content.Context
import android.content.SharedPreferences
import app.velvilin.android.network.AndroidVkAuthRequest
import app.velvilin.client.session.AccountSessionPolicy

/** Stores pending VK PKCE state needed to resume an external sign-in callback. */
class AndroidVkPendingStore(
    context: Context,
    preferencesName: String = "velvilin_vk_pending",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        preferencesName, Context.MODE_PRIVATE,
    )

    /** Persists the pending request, the link-proof flag and the owning account. */
    fun save(request: AndroidVkAuthRequest, linkProof: Boolean = false, owner: String? = null) {
        // apply writes asynchronously. A null owner is stored as "anonymous", so the owner check
        // always gets a non-null stored value after a save.
        prefs.edit()
            .putString("state", request.state)
            .putString("verifier", request.codeVerifier)
            .putString("redirect", request.redirectUri)
            .putString("authorize", request.authorizeUrl)
            .putBoolean("link", linkProof)
            .putString("owner", owner ?: "anonymous")
            .apply()
    }

    /** Loads the pending request, or null when any of its fields is missing. */
    fun load(): AndroidVkAuthRequest? {
        // All four fields must be present; if any is missing the whole request is treated as
        // absent.
        val state = prefs.getString("state", null) ?: return null
        val verifier = prefs.getString("verifier", null) ?: return null
        val redirectUri = prefs.getString("redirect", null) ?: return null
        val authorize = prefs.getString("authorize", null) ?: return null
        return AndroidVkAuthRequest(state, verifier, redirectUri, authorize)
    }

    /** Reports whether the pending flow is an account-link proof exchange. */
    fun isLinkProof(): Boolean = prefs.getBoolean("link", false)

    /** Returns the pending callback state and proof flag only for its current account owner. */
    fun flow(owner: String?): Pair<String, Boolean>? = load()?.takeIf {
        // The stored owner and the caller's owner go to the policy; if it rejects them, or nothing
        // is pending, the result is null.
        AccountSessionPolicy.canResumeExternal(prefs.getString("owner", null), owner)
    }?.let { it.state to isLinkProof() }

    /** Removes every persisted field. */
    fun clear() {
        // Removes the request, the link flag and the owner together; the write is asynchronous
        // through apply.
        prefs.edit().clear().apply()
    }
}
