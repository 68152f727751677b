/*
 * Fetches the release JSON over HTTP and parses it. If the fetch or the parse fails, it falls back
 * to the JSON cached under cacheKey. save writes the raw text only for snapshots that came from
 * the network, so a later failure can reuse the last good response.
 */
package app.velvilin.android.release

import android.content.SharedPreferences
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.client.experience.AppReleasePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LiveAndroidReleaseSource(
  private val http: VelviLinHttp,
  private val preferences: SharedPreferences,
  private val requestPath: String,
  private val cacheKey: String
) : AndroidReleaseLoading {
  /**
   * The network call, parsing and the preference read all run on the IO dispatcher.
   */
  override suspend fun load(): AndroidReleaseSnapshot? = withContext(Dispatchers.IO) {
    try {
      val wire = http.get(requestPath)
      // The raw text is kept so save can cache exactly what was received.
      AndroidReleaseSnapshot(parseAndroidReleasePayload(wire), wire, fromCache = false)
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      // Fall back to the cached payload, with the update mode adjusted for an unverified check.
      preferences.getString(cacheKey, null)?.let { wire ->
        runCatching {
          val payload = parseAndroidReleasePayload(wire)
          // The policy returns a string. Values other than "soft" or "force" become None.
          val cachedUpdateMode = AppReleasePolicy.effectiveUpdateMode(
            mode = payload.updateMode.name.lowercase(),
            fromCache = true
          )
          AndroidReleaseSnapshot(
            payload = payload.copy(
              updateMode = when (cachedUpdateMode) {
                "soft" -> AndroidUpdateMode.Soft
                "force" -> AndroidUpdateMode.Force
                else -> AndroidUpdateMode.None
              }
            ),
            wire = wire,
            fromCache = true
          )
        }.getOrNull()
      }
    }
  }

  override fun save(snapshot: AndroidReleaseSnapshot) {
    // Cached snapshots are never written back, so only a successful fetch replaces the cache.
    if (!snapshot.fromCache) {
      preferences.edit().putString(cacheKey, snapshot.wire).apply()
    }
  }
}
