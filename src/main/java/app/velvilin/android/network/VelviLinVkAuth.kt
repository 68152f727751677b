/*
 * Runs a VK ID sign-in with PKCE. createAndroidVkAuthRequest makes a verifier, a state and an
 * authorize URL, and the caller must keep that request until the redirect returns.
 * parseAndroidVkRedirect checks the redirect against the pending request and pairs the returned
 * code with the stored verifier. exchangeAndroidVkAuth then posts these to the backend and returns
 * a session.
 */
package app.velvilin.android.network

import android.net.Uri
import android.os.Build
import android.util.Base64
import app.velvilin.android.session.AndroidSession
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

internal fun createAndroidVkAuthRequest(
    clientId: String = "YOUR_VK_CLIENT_ID"
): AndroidVkAuthRequest {
    // 32 random bytes encode to a 43-character verifier.
    val codeVerifier = randomUrlToken(byteCount = 32)
    val state = randomUrlToken(byteCount = 16)
    // The redirect scheme is built from the client id, so a different id changes the URI the app
    // must handle.
    val redirectUri = "vk$clientId://vk.ru/blank.html"
    val codeChallenge = pkceChallenge(codeVerifier)
    val authorizeUrl = Uri.parse("https://id.vk.ru/authorize").buildUpon()
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("state", state)
        .appendQueryParameter("code_challenge", codeChallenge)
        .appendQueryParameter("code_challenge_method", "S256")
        .build()
        .toString()
    return AndroidVkAuthRequest(
        state = state,
        codeVerifier = codeVerifier,
        redirectUri = redirectUri,
        authorizeUrl = authorizeUrl
    )
}

internal fun parseAndroidVkRedirect(uri: Uri?, pending: AndroidVkAuthRequest): AndroidVkAuthCode? {
    if (uri == null) return null
    // Fields may come inside a JSON "payload" parameter, and direct query parameters take priority
    // over it. A malformed payload throws.
    val payload = uri.getQueryParameter("payload")?.let(::JSONObject)
    val code = uri.getQueryParameter("code") ?: payload?.optString("code").orEmpty()
    val deviceId = uri.getQueryParameter("device_id") ?: payload?.optString("device_id").orEmpty()
    val state = uri.getQueryParameter("state") ?: payload?.optString("state").orEmpty()
    // A state that differs from the pending request's state rejects the redirect.
    if (code.isBlank() || deviceId.isBlank() || state != pending.state) return null
    return AndroidVkAuthCode(
        code = code,
        codeVerifier = pending.codeVerifier,
        redirectUri = pending.redirectUri,
        deviceId = deviceId
    )
}

/**
 * Any failure in the post or in parsing becomes a failed Result.
 */
internal fun exchangeAndroidVkAuth(payload: AndroidVkAuthCode, http: VelviLinHttp = VelviLinHttp()): Result<AndroidSession> = runCatching {
    val body = JSONObject()
        .put("code", payload.code)
        .put("codeVerifier", payload.codeVerifier)
        .put("redirectUri", payload.redirectUri)
        .put("deviceId", payload.deviceId)
        .put("deviceName", "Android ${Build.MODEL}")
    val session = parseSignInSession(http.postJson("/v1/auth/vk", body))
    // Prefer the refreshed profile; keep the sign-in session if fetching it fails.
    return@runCatching VelviLinAuthApi().fetchMe(session.token).getOrDefault(session)
}

fun pkceChallenge(verifier: String): String {
    // The digest is 32 bytes, so the challenge is 43 unpadded URL-safe characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

private fun randomUrlToken(byteCount: Int): String {
    val bytes = ByteArray(byteCount)
    // A fresh SecureRandom is created for each token.
    SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
