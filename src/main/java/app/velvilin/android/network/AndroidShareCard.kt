/*
 * Draws event share images with Canvas onto new ARGB_8888 bitmaps. The story and QR card variants
 * reuse the invite drawing at 1080x1920 and 1080x1080. Because both are taller than 1000 px, they
 * get the larger text and the proportional title position.
 */
package app.velvilin.android.network

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Renders an event invite to a local `Bitmap`: title, date and club,
 * city and the event link on a dark background. Tall canvases
 * (height above 1000) get larger text and a lower text block.
 */
internal fun drawInviteBitmap(event: AndroidUpcomingEvent, width: Int = 1080, height: Int = 540): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Dark background.
    canvas.drawColor(Color.rgb(18, 18, 28))
    val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = if (height > 1000) 64f else 48f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    val secondary = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(180, 180, 200)
        textSize = if (height > 1000) 42f else 32f
    }

    val pad = 48f
    // On tall canvases the title baseline sits at 28% of the height, for example 537.6 px on a
    // 1920 story or 302.4 px on the 1080 QR card. Shorter canvases use a fixed 120 px.
    val y = if (height > 1000) height * 0.28f else 120f
    // The title is cut to 32 characters and drawn on a single line.
    canvas.drawText(event.title.take(32), pad, y, accent)
    // The date, club and city lines sit 80 and 130 px below the title baseline, whatever the text
    // size.
    canvas.drawText(
        "${formatEventWhen(event.scheduledAt)} · ${event.club}",
        pad,
        y + 80f,
        secondary,
    )
    canvas.drawText(
        event.city,
        pad,
        y + 130f,
        secondary,
    )
    // The event link is anchored 120 px above the bottom edge, independent of y.
    canvas.drawText(
        "https://app.game-club.example/games/${event.id}",
        pad,
        height - 120f,
        secondary,
    )
    return bitmap
}

internal fun drawStoryBitmap(event: AndroidUpcomingEvent): Bitmap =
    drawInviteBitmap(event, width = 1080, height = 1920)

internal fun drawQrCardBitmap(event: AndroidUpcomingEvent): Bitmap =
    drawInviteBitmap(event, width = 1080, height = 1080)
