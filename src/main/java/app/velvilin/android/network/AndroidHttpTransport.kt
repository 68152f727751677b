/*
 * Performs one blocking HttpURLConnection request and returns the response body as text, throwing
 * VelviLinHttpError for non-2xx statuses. The optional cancellation is checked before
 * connecting, before writing and after reading. It also registers a disconnect, so a cancel from
 * another thread aborts blocking I/O.
 */
package app.velvilin.android.network

import android.os.Build
import app.velvilin.client.http.ClientHttpPolicy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AndroidHttpTransport {
    fun execute(
        baseUrl: String,
        path: String,
        method: String,
        body: JSONObject?,
        bytes: ByteArray? = null,
        contentType: String = "application/json; charset=utf-8",
        capturedToken: String?,
        cancellation: AndroidHttpCancellation? = null,
        accept: String = "application/json",
    ): String {
        cancellation?.throwIfCancelled()
        val url = URL(baseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection)
        // Below API 26, PATCH is sent as POST with an X-HTTP-Method-Override header.
        if (method == "PATCH" && Build.VERSION.SDK_INT < 26) {
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        } else {
            connection.requestMethod = method
        }
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", accept)
        authorizationHeader(capturedToken)?.let { authorization ->
            connection.setRequestProperty("Authorization", authorization)
        }
        if (body != null || bytes != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
        }
        // Cancelling the request aborts the connection.
        val registration = cancellation?.register { connection.disconnect() }
        return try {
            cancellation?.throwIfCancelled()
            if (body != null || bytes != null) {
                // Raw bytes take precedence over the JSON body, which is serialized as UTF-8.
                connection.outputStream.use { output -> output.write(bytes ?: body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing stream yields an empty string, so an error without a body still reaches
            // the status check.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw VelviLinHttpError(status, ClientHttpPolicy.errorCode(text), text)
            }
            cancellation?.throwIfCancelled()
            text
        } finally {
            // The cancel callback is removed before disconnecting in every outcome, so a later
            // cancel never touches this finished connection.
            registration?.close()
            connection.disconnect()
        }
    }
}
