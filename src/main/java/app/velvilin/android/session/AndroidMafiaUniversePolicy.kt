/*
 * Decides which URLs may be visited on the MafiaUniverse site and reads a fetched page to tell
 * whether the user is signed in. Redirect targets pass through the same URL check, and classify
 * only inspects a page whose final URL passed it.
 */
package app.velvilin.android.session

import java.net.URI
import java.net.URISyntaxException

internal object AndroidMafiaUniversePolicy {
    const val ROOT_URL = "https://mafiauniverse.org/"
    const val LOGIN_URL = "https://mafiauniverse.org/Identity/Account/Login"
    const val MAX_RESPONSE_BYTES = 1_024 * 1_024

    private val LOGOUT_MARKER = Regex("/Identity/Account/Logout", RegexOption.IGNORE_CASE)
    /**
     * Matches an anchor whose href points at the login path, either relative or absolute, and is
     * followed by a query or a closing quote.
     */
    private val LOGIN_MARKER = Regex(
        "<a\\b[^>]*href=[\\\"'](?:https://mafiauniverse\\.org)?/Identity/Account/Login(?:[?\\\"'])",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val FORM_MARKER = Regex(
        "<form[^>]*[\\s\\S]*?(?:Input_Password|name=[\\\"']Input.Password|DNTCaptcha)",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    fun isAllowedUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase() ?: return false
        // Requires https, no user info and the default port; for example, port 8443 or an http
        // scheme fails, and any parse error yields false.
        uri.scheme.equals("https", ignoreCase = true) && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) && isAllowedHost(host)
    }.getOrDefault(false)

    /** Resolves a redirect target; returns null if it cannot be parsed or is not an allowed MafiaUniverse URL. */
    fun resolveRedirect(currentUrl: String, location: String): String? = runCatching {
        // A relative location is resolved against the current URL, so a path-only redirect stays
        // on the current host.
        val resolved = URI(currentUrl).resolve(URI(location)).normalize().toASCIIString()
        resolved.takeIf(::isAllowedUrl)
    }.getOrNull()

    @Throws(URISyntaxException::class)
    fun classify(status: Int, finalUrl: String, body: String): AndroidMafiaUniverseVerification = when {
        status == 401 -> AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED
        status == 200 && isAllowedUrl(finalUrl) -> {
            val path = URI(finalUrl).path.orEmpty()
            when {
                path.contains("/identity/account/login", ignoreCase = true) ->
                    AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED
                // The logout marker is checked first, so a page containing both a logout link and
                // a login form counts as authorized.
                LOGOUT_MARKER.containsMatchIn(body) -> AndroidMafiaUniverseVerification.AUTHORIZED
                LOGIN_MARKER.containsMatchIn(body) || FORM_MARKER.containsMatchIn(body) ->
                    AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED
                else -> AndroidMafiaUniverseVerification.UNAVAILABLE
            }
        }
        else -> AndroidMafiaUniverseVerification.UNAVAILABLE
    }

    /**
     * Subdomains match only after a dot, so a host that merely ends in the same letters is
     * rejected.
     */
    private fun isAllowedHost(host: String): Boolean =
        host == "mafiauniverse.org" || host.endsWith(".mafiauniverse.org")
}
