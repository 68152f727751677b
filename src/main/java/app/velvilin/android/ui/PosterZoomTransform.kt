/*
 * Holds zoom scale and pan offsets; the defaults apply no zoom or shift.
 */
package app.velvilin.android.ui

data class PosterZoomTransform(
    val scale: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f
)
