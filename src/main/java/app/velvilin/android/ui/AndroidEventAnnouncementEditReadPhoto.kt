/*
 * Reads a picked photo's bytes through readAnnouncementPhoto; a null resolver makes the `!!` throw
 * NullPointerException before any read.
 */
package app.velvilin.android.ui

import android.content.ContentResolver
import android.net.Uri

import app.velvilin.android.network.readAnnouncementPhoto

internal suspend fun readAnnouncementPhotoBytes(resolver: ContentResolver?, uri: Uri): ByteArray =
    readAnnouncementPhoto(resolver!!, uri)
