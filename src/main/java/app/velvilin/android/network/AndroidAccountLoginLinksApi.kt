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

/** Message shown when the list of login methods cannot be loaded. */
internal fun accountLinkLoadError(error: Throwable): String =
    if (error is VelviLinHttpError && error.statusCode == 401) {
        "Сессия истекла. Войдите снова, чтобы увидеть способы входа."
    } else {
        "Не удалось загрузить способы входа. Проверьте интернет и повторите."
    }

/** Message shown when the link is not confirmed; a 4xx means the second login must be proved again. */
internal fun accountLinkConfirmError(error: Throwable): String =
    if (error is VelviLinHttpError && error.statusCode in 400..499) {
        "Не удалось связать входы. Подтвердите второй вход ещё раз."
    } else {
        "Не удалось связать входы. Проверьте интернет и повторите."
    }
