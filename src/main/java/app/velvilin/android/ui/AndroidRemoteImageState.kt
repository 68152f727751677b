/*
 * Records whether an image load has finished and holds its bitmap, if there is one.
 */
package app.velvilin.android.ui

import android.graphics.Bitmap

internal data class AndroidRemoteImageState(
    val completed: Boolean,
    val bitmap: Bitmap?
)
