/*
 * Reads a picked announcement or poster image from its content uri.
 */
package app.velvilin.android.network

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The image's bytes, read on the IO dispatcher; a uri that cannot be opened throws. */
internal suspend fun readAnnouncementPhoto(resolver: ContentResolver, uri: Uri): ByteArray =
    withContext(Dispatchers.IO) {
        checkNotNull(resolver.openInputStream(uri)) { "photo_unavailable" }.use { it.readBytes() }
    }
