/*
 * Handles double taps on the poster by switching between the unzoomed scale and a fixed zoom
 * centred on the tapped point. The target transform comes from the shared geometry helper and goes
 * to the animate callback, which moves to it smoothly instead of jumping.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Reads each input through State at tap time, so a double tap uses the newest viewport, transform,
 * aspect and animate callback.
 */
internal class TapZoomPointerHandler(
    private val latestViewport: State<IntSize>,
    private val latestImage: State<ImageBitmap?>,
    private val latestTransform: State<PosterZoomTransform>,
    private val latestAnimateDiscreteZoom: State<(PosterZoomTransform) -> Unit>,
    private val latestImageAspect: State<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Scale above 1.01 counts as zoomed and returns to 1; anything else zooms to 2.5. A scale
        // of 1.005 therefore zooms in. Pivots are offsets from the viewport centre.
        detectTapGestures(onDoubleTap = { offset ->
            val width = latestViewport.value.width
            if (width <= 0 || latestViewport.value.height <= 0 || latestImage.value == null) return@detectTapGestures
            val current = latestTransform.value
            val targetScale = if (current.scale > 1.01f) 1f else 2.5f
            latestAnimateDiscreteZoom.value(
                AndroidPosterZoomGeometry.zoomAt(
                    current = current,
                    targetScale = targetScale,
                    pivotX = offset.x - width / 2f,
                    pivotY = offset.y - latestViewport.value.height / 2f,
                    viewportWidth = width.toFloat(),
                    viewportHeight = latestViewport.value.height.toFloat(),
                    imageAspect = latestImageAspect.value,
                ),
            )
        })
    }
}
