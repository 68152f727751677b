/*
 * Handles the Android profile calls: sign-up, player-profile update, and avatar upload and
 * removal. Each call runs inside runCatching, so network and parse failures come back as a failed
 * Result rather than an exception. A successful response becomes an AndroidSession through
 * parseSignInSession or parseMeSession, which reuse the caller's token. Avatars are centre-cropped
 * to a square JPEG and then sent as raw image/jpeg bytes over HttpURLConnection, not through
 * VelviLinHttp's JSON calls.
 */
package app.velvilin.android.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.http.ClientHttpPolicy
import app.velvilin.client.profile.ProfileUpdateFields
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

fun signUpAndroid(
    email: String,
    password: String,
    nickname: String,
    fullName: String,
    http: VelviLinHttp = VelviLinHttp(),
): Result<AndroidSession> = runCatching {
    // Email, nickname and full name are trimmed, but the password is sent exactly as typed;
    // deviceName carries the handset model.
    val body = JSONObject()
        .put("email", email.trim())
        .put("password", password)
        .put("nickname", nickname.trim())
        .put("fullName", fullName.trim())
        .put("deviceName", "Android ${Build.MODEL}")
    val session = parseSignInSession(http.postJson("/v1/auth/sign-up", body))
    // Fall back to the sign-up session when the profile fetch fails.
    VelviLinAuthApi().fetchMe(session.token).getOrElse { session }
}

/**
 * The empty city, and the default empty home club, both end up as null in the update body.
 */
fun saveAndroidNickname(token: String, nickname: String): Result<AndroidSession> =
    saveAndroidPlayerProfile(token, nickname, "")

fun saveAndroidPlayerProfile(
    token: String,
    nickname: String,
    city: String,
    homeClubId: String = "",
): Result<AndroidSession> = runCatching {
    // A city that is empty after trimming becomes null, so " " is dropped. homeClubId is only
    // checked with isNotBlank and is not trimmed. The second constructor argument is always null
    // here.
    val body = ProfileUpdateFields(
        nickname,
        null,
        city.trim().takeIf(String::isNotEmpty),
        homeClubId.takeIf(String::isNotBlank),
    )
    val response = VelviLinHttp(tokenProvider = { token }).postJson(
        path = "/v1/me/player",
        body = JSONObject(body.encode()),
    )
    parseMeSession(response, token)
}

fun uploadAndroidAvatar(token: String, jpeg: ByteArray): Result<AndroidSession> = runCatching {
    val body = jpeg.jpegBytes()
    val connection = URL(velviLinBackendUrl("https://app.example").trimEnd('/') + "/v1/me/avatar").openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.doOutput = true
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    connection.setRequestProperty("Content-Type", "image/jpeg")
    authorizationHeader(token)?.let { connection.setRequestProperty("Authorization", it) }
    try {
        connection.outputStream.use { it.write(body) }
        val status = connection.responseCode
        // For non-2xx statuses the body comes from errorStream, which may be null, so text falls
        // back to an empty string before the error code is extracted from it.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) throw VelviLinHttpError(status, ClientHttpPolicy.errorCode(text))
        parseMeSession(text, token)
    } finally {
        // disconnect runs even when writing or reading throws, and runCatching then wraps that
        // exception.
        connection.disconnect()
    }
}

fun deleteAndroidAvatar(token: String): Result<AndroidSession> = runCatching {
    val response = VelviLinHttp(tokenProvider = { token }).delete("/v1/me/avatar")
    parseMeSession(response, token)
}

/** The avatar calls under the names the profile controller uses. */
object AndroidAuthenticatedHttpClient {
    fun uploadProfileAvatar(token: String, jpeg: ByteArray): Result<AndroidSession> = uploadAndroidAvatar(token, jpeg)
    fun deleteProfileAvatar(token: String): Result<AndroidSession> = deleteAndroidAvatar(token)
}

fun cropSquareJpeg(bytes: ByteArray): ByteArray {
    // Bytes that cannot be decoded as an image are returned unchanged. Example: a 1200×800 image
    // gives size 800, an x offset of 200 and a y offset of 0, which keeps the middle 800×800
    // square.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
    val size = minOf(bitmap.width, bitmap.height)
    val cropped = Bitmap.createBitmap(
        bitmap,
        (bitmap.width - size) / 2,
        (bitmap.height - size) / 2,
        size,
        size,
    )
    val output = ByteArrayOutputStream()
    // Re-encodes at JPEG quality 88, so even an input that is already square gets recompressed.
    cropped.compress(Bitmap.CompressFormat.JPEG, 88, output)
    return output.toByteArray()
}

private fun ByteArray.jpegBytes(): ByteArray = cropSquareJpeg(this)
