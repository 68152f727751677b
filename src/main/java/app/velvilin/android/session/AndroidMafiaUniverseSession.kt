/*
 * Checks whether the stored Mafia Universe cookie still authenticates by sending a plain GET to
 * the root URL, following redirects by hand and passing the status, final URL and bounded body to
 * AndroidMafiaUniversePolicy.classify. A shared generation counter ties each run to the call that
 * started it. cancel() or a newer verifyConnection changes the counter and disconnects the live
 * connection, so older runs return UNAVAILABLE. When the result is AUTHORIZED, any Set-Cookie
 * headers from that final response are written back to the CookieManager before returning.
 */
package app.velvilin.android.session

import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class AndroidMafiaUniverseSession(
    private val cookieStore: CookieManager = CookieManager.getInstance(),
    private val cookieReader: (String) -> String? = cookieStore::getCookie,
) {
    /**
     * Each run saves the value it set. For example, a run saves 3, cancel() raises it to 4, and
     * the run's next check returns UNAVAILABLE.
     */
    private val generation: AtomicLong = AtomicLong()

    /**
     * Volatile so that cancel(), called on another thread, sees the connection assigned on the IO
     * thread.
     */
    @Volatile
    private var currentConnection: HttpURLConnection? = null

    /**
     * A null cookie and a blank cookie both become null, so either one counts as having no
     * session.
     */
    fun cookieHeader(): String? = cookieReader(MAFIA_UNIVERSE_ROOT_URL).orEmpty().takeIf(String::isNotBlank)

    suspend fun verifyConnection(): AndroidMafiaUniverseVerification {
        // Without a cookie, no network request is made at all.
        val cookie = cookieHeader() ?: return AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED
        val requestGeneration: Long = generation.incrementAndGet()
        return withContext(Dispatchers.IO) {
            verify(cookie, requestGeneration)
        }
    }

    fun cancel() {
        generation.incrementAndGet()
        currentConnection?.disconnect()
        currentConnection = null
    }

    private suspend fun verify(cookie: String, requestGeneration: Long): AndroidMafiaUniverseVerification {
        var url: String = MAFIA_UNIVERSE_ROOT_URL
        var redirects = 0
        // The loop runs again only through the redirect continue. Otherwise every path inside it
        // returns.
        while (generation.get() == requestGeneration) {
            val connection = try {
                URL(url).openConnection() as? HttpURLConnection
            } catch (_: Exception) {
                return AndroidMafiaUniverseVerification.UNAVAILABLE
            } ?: return AndroidMafiaUniverseVerification.UNAVAILABLE
            currentConnection = connection
            try {
                if (generation.get() != requestGeneration) return AndroidMafiaUniverseVerification.UNAVAILABLE
                // Redirects are followed by hand so that each hop gets the cookies for its own
                // URL, passes resolveRedirect, and counts toward MAX_REDIRECTS.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.useCaches = false
                cookieFor(url, cookie).takeIf(String::isNotBlank)?.let { header ->
                    connection.setRequestProperty("Cookie", header)
                }
                // This blocks while the request runs. A disconnect from cancel() makes it throw,
                // and the catch below turns that into UNAVAILABLE.
                val status = connection.responseCode
                if (generation.get() != requestGeneration) return AndroidMafiaUniverseVerification.UNAVAILABLE
                if (status in REDIRECT_CODES) {
                    // With a limit of 5, five hops are followed and a sixth redirect gives
                    // UNAVAILABLE.
                    if (redirects >= MAX_REDIRECTS) return AndroidMafiaUniverseVerification.UNAVAILABLE
                    val location = connection.getHeaderField("Location") ?: return AndroidMafiaUniverseVerification.UNAVAILABLE
                    val nextUrl = AndroidMafiaUniversePolicy.resolveRedirect(url, location) ?: return AndroidMafiaUniverseVerification.UNAVAILABLE
                    redirects += 1
                    url = nextUrl
                    continue
                }
                if (status == 401) return AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED
                val body = readBoundedBody(connection, status) ?: return AndroidMafiaUniverseVerification.UNAVAILABLE
                if (generation.get() != requestGeneration) return AndroidMafiaUniverseVerification.UNAVAILABLE
                val verification = AndroidMafiaUniversePolicy.classify(status, url, body)
                if (verification == AndroidMafiaUniverseVerification.AUTHORIZED) {
                    persistRotatedCookies(url, connection.headerFields)
                }
                // The request may have been cancelled while cookies were being stored.
                if (generation.get() != requestGeneration) return AndroidMafiaUniverseVerification.UNAVAILABLE
                return verification
            } catch (_: Exception) {
                return AndroidMafiaUniverseVerification.UNAVAILABLE
            } finally {
                // This also runs on continue, so every hop's connection is closed.
                // currentConnection is cleared only if cancel() has not already replaced it.
                connection.disconnect()
                if (currentConnection === connection) currentConnection = null
            }
        }
        return AndroidMafiaUniverseVerification.UNAVAILABLE
    }

    /**
     * The root reuses the cookie already read. For other URLs, an empty result means no Cookie
     * header is sent.
     */
    private fun cookieFor(url: String, rootCookie: String): String = if (url == MAFIA_UNIVERSE_ROOT_URL) {
        rootCookie
    } else {
        cookieReader(url).orEmpty()
    }

    private fun readBoundedBody(connection: HttpURLConnection, status: Int): String? {
        val declaredLength = connection.getHeaderFieldLong("Content-Length", -1)
        // A missing header gives -1, so an unknown length is checked only while streaming.
        if (declaredLength > MAX_RESPONSE_BYTES) return null
        // Error statuses are read from errorStream, and a null stream counts as an empty body.
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        if (stream == null) return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var remaining = MAX_RESPONSE_BYTES - output.size()
            var read = input.read(buffer)
            while (read >= 0) {
                // With 1,048,576 allowed and 1,048,000 already read, 576 remain. A read of 8192
                // bytes then returns null rather than cutting the body short.
                if (read > remaining) return null
                output.write(buffer, 0, read)
                remaining -= read
                read = input.read(buffer)
            }
            return output.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * Header names are matched without regard to case. Each setCookie is awaited through its
     * callback before the next one starts, and its stored flag is ignored. flush() runs once,
     * after all writes.
     */
    private suspend fun persistRotatedCookies(url: String, headers: Map<String, List<String>>) {
        val setCookies = headers.entries.asSequence()
            .filter { entry -> entry.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { entry -> entry.value.orEmpty().asSequence() }
            .toList()
        if (setCookies.isEmpty()) return
        withContext(Dispatchers.Main) {
            setCookies.forEach { header ->
                suspendCancellableCoroutine<Boolean> { continuation ->
                    cookieStore.setCookie(url, header) { stored ->
                        continuation.resume(stored == true)
                    }
                }
            }
            cookieStore.flush()
        }
    }

    private companion object {
        const val MAFIA_UNIVERSE_ROOT_URL: String = "https://mafiauniverse.org/"
        const val CONNECT_TIMEOUT_MS: Int = 10_000
        const val READ_TIMEOUT_MS: Int = 12_000
        const val MAX_RESPONSE_BYTES: Int = 1024 * 1024
        const val MAX_REDIRECTS: Int = 5
        /**
         * 304 is not listed here, so it goes to classify like any other status.
         */
        val REDIRECT_CODES: Set<Int> = setOf(301, 302, 303, 307, 308)
    }
}
