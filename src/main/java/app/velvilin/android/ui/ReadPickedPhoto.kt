package app.velvilin.android.ui

import android.content.ContentResolver
import android.net.Uri

import app.velvilin.android.network.readAnnouncementPhoto

/**
 * A null resolver throws NullPointerException.
 */
internal suspend fun readPickedPhoto(resolver: ContentResolver?, uri: Uri): ByteArray =
    readAnnouncementPhoto(resolver!!, uri)
