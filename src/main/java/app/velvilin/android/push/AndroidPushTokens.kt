/*
 * Builds the JSON bodies that register and remove this device's push token on the server through
 * VelviLinHttp. Registration posts the token with platform, environment, device, app version,
 * locale and timezone details, plus the installation hash and permission status the caller
 * supplies. Removal sends a DELETE to the current-token route, identified by platform, environment
 * and installation hash.
 */
package app.velvilin.android.push

import android.os.Build
import app.velvilin.android.network.VelviLinHttp
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

fun androidPushEnvironment(): String = "production"

fun registerAndroidPushToken(
    http: VelviLinHttp,
    token: String,
    installationIdHash: String,
    authorizationStatus: String?,
) {
    http.postJson("/v1/me/push-tokens", JSONObject()
        .put("token", token)
        .put("platform", "android")
        .put("environment", androidPushEnvironment())
        .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("appVersion", "0.3.22")
        .put("locale", Locale.getDefault().toLanguageTag())
        .put("timezone", TimeZone.getDefault().id)
        .put("installationIdHash", installationIdHash)
        .put("authorizationStatus", authorizationStatus))
}

fun unregisterAndroidPushToken(
    http: VelviLinHttp,
    token: String?,
    installationIdHash: String,
) {
    http.deleteJson("/v1/me/push-tokens/current", JSONObject()
        .put("platform", "android")
        .put("environment", androidPushEnvironment())
        .put("installationIdHash", installationIdHash)
        .also { body -> if (!token.isNullOrBlank()) body.put("token", token) })
}

internal fun androidPushTokenBody(
    token: String,
    installationIdHash: String,
    authorizationStatus: String,
): JSONObject =
    JSONObject()
        .put("token", token)
        .put("platform", "android")
        .put("environment", androidPushEnvironment())
        .put("installationIdHash", installationIdHash)
        .put("authorizationStatus", authorizationStatus)
