/*
 * Requests a social-account linking URL for an allowed provider. The URL is returned only after
 * its scheme and host have been checked.
 */
package app.velvilin.android.network

import java.net.URI
import org.json.JSONObject

class VelviLinSocialLinksApi(private val http: VelviLinHttp = VelviLinHttp()) {
    fun telegramLinkUrl(token: String): Result<String> = socialLinkUrl(token, "telegram")

    fun socialLinkUrl(token: String, provider: String): Result<String> = runCatching {
        // Any other provider fails the Result with IllegalArgumentException before a request is
        // sent.
        require(provider in listOf("telegram", "vk", "max"))
        val response = JSONObject(http.withToken(token).postJson("/v1/me/social-links/$provider", JSONObject()))
        // getString throws when url is missing, and URI throws on malformed text. Both come back
        // as a failed Result.
        val url = response.getString("url")
        val uri = URI(url)
        // Only https links to the provider's expected host are accepted.
        val expectedHost = if (provider == "telegram") "t.me" else "app.club.example"
        (if (uri.scheme != "https" || uri.host != expectedHost) null else url)
            ?: throw IllegalStateException("social_link_unavailable")
    }
}
