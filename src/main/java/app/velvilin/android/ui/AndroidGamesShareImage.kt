package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import app.velvilin.android.network.inviteText
import app.velvilin.android.network.drawInviteBitmap
import app.velvilin.android.network.drawQrCardBitmap
import app.velvilin.android.network.drawStoryBitmap
import app.velvilin.android.network.AndroidShareMode
import app.velvilin.android.network.AndroidUpcomingEvent

import java.io.File

/**
 * Shares an upcoming game via the system share intent: the game link in Link
 * mode, otherwise the invite text with the rendered card PNG attached when it
 * could be written.
 */
fun shareEventInvite(
    context: Context,
    event: AndroidUpcomingEvent,
    mode: AndroidShareMode = AndroidShareMode.Invite,
) {
    val caption =
        if (mode == AndroidShareMode.Link) {
            "https://games.example/games/${event.id}"
        } else {
            event.inviteText()
        }
    val imageUri =
        if (mode != AndroidShareMode.Link) {
            // Any failure rendering or writing the PNG falls back to a text-only share.
            runCatching { context.writeInvitePng(event, mode) }.getOrNull()
        } else {
            null
        }
    val send =
        Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, caption)
            // The MIME type follows what was actually attached, and the read grant lets the chosen
            // app open the cache file.
            if (imageUri != null) {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                type = "text/plain"
            }
        }
    context.startActivity(Intent.createChooser(send, "Поделиться игрой"))
}

/** Renders [mode]'s card, writes it to the app cache, and returns its FileProvider
 *  content URI for sharing. */
private fun Context.writeInvitePng(
    event: AndroidUpcomingEvent,
    mode: AndroidShareMode,
): Uri {
    val dir = File(cacheDir, "share").apply { mkdirs() }
    // Keyed by event and mode, so resharing the same card overwrites one file.
    val file = File(dir, "invite-${event.id}-${mode.name.lowercase()}.png")
    val bitmap =
        when (mode) {
            AndroidShareMode.Story -> drawStoryBitmap(event)
            AndroidShareMode.Qr -> drawQrCardBitmap(event)
            else -> drawInviteBitmap(event)
        }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // This throws unless a FileProvider with this authority covers the share directory, and
    // runCatching above turns that into a text-only share.
    return FileProvider.getUriForFile(this, "$packageName.share", file)
}
