/*
 * Streams server-sent events for one game, starting after a given sequence number. read blocks and
 * passes each "data: " line's parsed event to the callback, and close disconnects the connection.
 */
package app.velvilin.android.network

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal class AndroidLiveEventConnection(
  gameId: String,
  afterSequence: Int,
) : Closeable {
  /**
   * The game id is URL-encoded so characters such as "/" or spaces stay inside one path segment.
   */
  private val connection = (URL("${velviLinBackendUrl("https://api.example").trimEnd('/')}/v1/games/${URLEncoder.encode(
    gameId,
    Charsets.UTF_8.name(),
  )}/stream?afterSequence=$afterSequence").openConnection() as HttpURLConnection).apply {
    requestMethod = "GET"
    connectTimeout = 15000
    readTimeout = 70000
    setRequestProperty("Accept", "text/event-stream")
  }

  fun read(onEvent: (AndroidLiveEvent) -> Unit) {
    val code = connection.responseCode
    // Any non-2xx status throws IllegalStateException before the body is read.
    if (code !in 200..299) error("HTTP $code")
    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
      while (!Thread.currentThread().isInterrupted) {
        val line = reader.readLine() ?: break
        if (line.startsWith("data: ")) {
          parseLiveEventPayload(line.removePrefix("data: ").trim())?.let(onEvent)
        }
      }
    }
  }

  override fun close() {
    connection.disconnect()
  }
}
