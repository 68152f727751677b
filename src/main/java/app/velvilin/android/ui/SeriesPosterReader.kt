/*
 * Reads a series poster's bytes from a content URI by delegating to readAnnouncementPhoto.
 */
package app.velvilin.android.ui

import android.content.ContentResolver
import android.net.Uri

import app.velvilin.android.network.readAnnouncementPhoto

internal suspend fun readSeriesPoster(resolver: ContentResolver, uri: Uri): ByteArray =
    readAnnouncementPhoto(resolver, uri)
