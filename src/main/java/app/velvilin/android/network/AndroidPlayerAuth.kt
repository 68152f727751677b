package app.velvilin.android.network

import android.os.Build
import app.velvilin.android.session.AndroidSession
import org.json.JSONObject

/**
 * Sign-in request or parse errors become a failed Result; only a failed profile fetch falls back
 * to the session.
 */
fun signInAndroidPlayer(
    playerId: String,
    http: VelviLinHttp = VelviLinHttp(),
): Result<AndroidSession> = runCatching {
    val payload = JSONObject()
        .put("playerId", playerId.trim())
        .put("deviceName", "Android ${Build.MODEL}")
    val json = http.postJson("/v1/auth/player", payload)
    val session = parseSignInSession(json)
    // Prefer the freshly fetched profile; keep the sign-in session if that request fails.
    VelviLinAuthApi().fetchMe(session.token).fold(
        onSuccess = { it },
        onFailure = { session },
    )
}
