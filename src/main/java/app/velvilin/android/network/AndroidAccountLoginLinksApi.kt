/*
 * Wraps the account-linking endpoints for a session token: it lists login methods, previews
 * linking another session's account, then confirms that link using the sourceUserId the preview
 * identified.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

class AndroidAccountLoginLinksApi (
    token: String,
    private val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token })
) {
    fun methods(): List<String> = parseLoginMethods(http.get("/v1/me/login-methods"))

    fun preview(otherSessionToken: String): AccountLoginPreview =
        parseLoginPreview(http.postJson("/v1/me/account-links/preview", JSONObject().put("otherSessionToken", otherSessionToken)))

    fun confirm(otherSessionToken: String, sourceUserId: String) {
        val response = http.postJson("/v1/me/account-links/confirm", JSONObject().put("otherSessionToken", otherSessionToken).put("sourceUserId", sourceUserId))
        // Success requires a linked value of true in the response JSON; if the field is missing or
        // false, account_link_not_confirmed is thrown.
        if (!JSONObject(response).optBoolean("linked")) error("account_link_not_confirmed")
    }
}

/** Reads {methods: [s]}; blank entries are dropped. */
private fun parseLoginMethods(body: String): List<String> {
    val methods = JSONObject(body).optJSONArray("methods") ?: JSONArray()
    return (0 until methods.length()).map { methods.optString(it).trim() }.filter { it.isNotEmpty() }
}

/** The preview names the account behind the other session; sourceUserId is required. */
private fun parseLoginPreview(body: String): AccountLoginPreview = JSONObject(body).let {
    AccountLoginPreview(it.getString("sourceUserId"), it.optString("sourceNickname").trim(), it.optBoolean("alreadyLinked"))
}
