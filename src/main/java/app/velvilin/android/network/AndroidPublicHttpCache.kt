/*
 * Keeps public HTTP response bodies in private SharedPreferences so they can be read back offline.
 * Each key is SHA-256 hashed, hex-encoded and prefixed with "http.", which gives fixed-length
 * preference names whatever the request key.
 */
package app.velvilin.android.network

import android.content.Context
import java.security.MessageDigest

class AndroidPublicHttpCache(context: Context) : AndroidHttpResponseCache {
    private val preferences = context.applicationContext.getSharedPreferences("velvilin.offline", Context.MODE_PRIVATE)

    private fun storageKey(value: String): String =
        "http." + MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns null when nothing was saved under this key.
     */
    override fun load(key: String): String? = preferences.getString(storageKey(key), null)

    override fun save(key: String, body: String) {
        // Oversized bodies are not cached.
        if (body.length <= 2_000_000) preferences.edit().putString(storageKey(key), body).apply()
    }
}
