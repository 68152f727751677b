/*
 * Declares storage of response body text under string keys, which may throw
 * NoSuchAlgorithmException.
 */
package app.velvilin.android.network

import java.security.NoSuchAlgorithmException

interface AndroidHttpResponseCache {
    @Throws(NoSuchAlgorithmException::class)
    fun load(key: String): String?

    @Throws(NoSuchAlgorithmException::class)
    fun save(key: String, body: String)
}
