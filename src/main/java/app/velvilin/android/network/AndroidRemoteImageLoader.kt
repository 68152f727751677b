/*
 * Loads a remote image as a Bitmap on the IO dispatcher, first trying a disk copy under the app
 * cache directory. On a miss it downloads with up to three attempts, retrying only transient
 * failures after a growing pause. The raw bytes are written to the cache only after they decode,
 * so the cache holds only decodable images. The cache file name is the SHA-256 hex of the URL, so
 * one URL always maps to one file.
 */
package app.velvilin.android.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun loadAndroidRemoteImage(context: Context, url: String): Bitmap? {
    return withContext(Dispatchers.IO) {
        val cachedFile = cachedImageFile(context, url)
        // A cached file that fails to decode is deleted inside decodeCachedBitmap, so the next
        // call falls through to a download.
        decodeCachedBitmap(cachedFile)?.let { return@withContext it }
        repeat(MAXIMUM_DOWNLOAD_ATTEMPTS) { attempt ->
            try {
                val bytes = downloadRemoteImage(url)
                // Bytes that do not decode end the call with null at once: no exception is thrown,
                // so there is no retry and nothing is cached.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
                saveCachedImage(cachedFile, bytes)
                return@withContext bitmap
            } catch (error: Exception) {
                // attempt counts from 0, so with three attempts only failures on attempts 0 and 1
                // can retry, and the last failure always returns null.
                if (attempt + 1 < MAXIMUM_DOWNLOAD_ATTEMPTS && isTransientImageDownloadError(error)) {
                    // The pause grows linearly: 180 ms after the first failure, 360 ms after the
                    // second.
                    delay(RETRY_DELAY_MILLIS * (attempt + 1))
                } else {
                    return@withContext null
                }
            }
        }
        null
    }
}

private fun downloadRemoteImage(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 15_000
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("Accept", "image/*")
    return try {
        val code = connection.responseCode
        // A non-2xx status becomes ImageHttpException so that isTransientImageDownloadError can
        // inspect the code. Redirects have already been followed at this point.
        if (code !in 200..299) throw ImageHttpException(code)
        connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}

private fun decodeCachedBitmap(file: File): Bitmap? {
    if (!file.isFile) return null
    return BitmapFactory.decodeFile(file.absolutePath) ?: run {
        file.delete()
        null
    }
}

private fun saveCachedImage(file: File, bytes: ByteArray) {
    runCatching {
        file.parentFile?.mkdirs()
        // The bytes go to a sibling .tmp file and are then renamed, and they are written straight
        // to the target if the rename fails. runCatching drops any I/O error, so a failed cache
        // write never fails the load.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(file)) {
            file.writeBytes(bytes)
            temporary.delete()
        }
    }
}

private fun cachedImageFile(context: Context, url: String): File {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
    return File(File(context.cacheDir, "RemoteImages"), digest)
}

private fun isTransientImageDownloadError(error: Exception): Boolean {
    return when (error) {
        is ImageHttpException -> error.statusCode == 408 || error.statusCode == 429 || error.statusCode in 500..599
        is IOException -> true
        else -> false
    }
}

private const val MAXIMUM_DOWNLOAD_ATTEMPTS = 3

private const val RETRY_DELAY_MILLIS = 180L
