/*
 * The push calls beside the token routes: the server's notification-permission prompt for the
 * signed-in user, the report that a delivered notification was opened, and the "app opened" ping
 * of this installation.
 */
package app.velvilin.android.push

import app.velvilin.android.network.VelviLinHttp
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Returns null when the server has no prompt for this user.
 */
fun fetchAndroidPushPrompt(http: VelviLinHttp): AndroidNotificationPrompt? {
    val prompt = JSONObject(http.getNetworkOnly("/v1/me/push-prompt?platform=android")).optJSONObject("prompt")
        ?: return null
    fun text(key: String) = if (prompt.isNull(key)) null else prompt.optString(key).takeIf(String::isNotBlank)
    return AndroidNotificationPrompt(
        id = prompt.getString("id"),
        nickname = text("nickname"),
        city = text("city"),
        clubName = text("clubName"),
        message = text("message"),
    )
}

fun markAndroidNotificationOpened(client: VelviLinHttp, deliveryId: String, deeplink: String?) {
    client.postJson(
        "/v1/me/notification-deliveries/${URLEncoder.encode(deliveryId, "UTF-8")}/opened",
        JSONObject()
            .put("platform", "android")
            .also { body -> if (!deeplink.isNullOrBlank()) body.put("deeplink", deeplink) },
    )
}

fun markAndroidNotificationAppOpened(http: VelviLinHttp, installationIdHash: String) {
    http.postJson("/v1/me/push-tokens/current/app-opened", JSONObject()
        .put("platform", "android")
        .put("environment", androidPushEnvironment())
        .put("installationIdHash", installationIdHash))
}
