/*
 * Pairs a finished flag with a nullable bitmap, so finishing without a bitmap is possible.
 */
package app.velvilin.android.ui

import android.graphics.Bitmap

data class PosterBitmapLoadState(
    val finished: Boolean,
    val bitmap: Bitmap?
)
