/*
 * Signs in with a fixed developer account and recognizes network-unreachable failures from
 * exception text. Sign-in posts the account to the dev-login endpoint and parses the returned
 * session. It then fetches the profile with the new token, and runCatching turns any exception
 * along the way into a failed Result.
 */
@file:JvmName("AndroidDevLoginKt")

package app.velvilin.android.network

import android.os.Build

import app.velvilin.android.session.AndroidSession

import org.json.JSONObject

/** Account used by the developer sign-in endpoint. */
const val ANDROID_DEV_EMAIL = "android-dev@devlogin.example"
const val ANDROID_DEV_NICKNAME = "VelviLin Dev"

fun signInAndroidDeveloper(http: VelviLinHttp = VelviLinHttp()): Result<AndroidSession> = runCatching {
    val body = JSONObject()
        .put("email", ANDROID_DEV_EMAIL)
        .put("nickname", ANDROID_DEV_NICKNAME)
        .put("fullName", ANDROID_DEV_NICKNAME)
        .put("deviceName", "Android ${Build.MODEL}")
    parseSignInSession(http.postJson("/v1/auth/dev-login", body)).let { session ->
        // Fall back to the sign-in session when the profile fetch fails
        VelviLinAuthApi().fetchMe(session.token).getOrElse { session }
    }
}

/**
 * This is a case-sensitive substring match on the exception message. A null message becomes empty,
 * so it is never treated as offline.
 */
fun androidAuthOffline(error: Throwable): Boolean {
    val msg = error.message.orEmpty()
    return listOf("UnknownHost", "Unable to resolve", "unreachable", "Failed to connect", "ENETUNREACH")
        .any { msg.contains(it) }
}
