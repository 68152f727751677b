/*
 * Turns pinch and drag gestures into a new poster zoom transform. Each gesture event stops any
 * running discrete zoom, computes the next transform from the current one with the shared geometry
 * helper, and writes it straight into the zoom state.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Every input is read through State on each event, so the newest viewport, image, aspect,
 * transform and callback are used. zoomTransform is the state this handler writes.
 */
internal class TransformPointerHandler(
    private val latestViewport: State<IntSize>,
    private val latestImage: State<ImageBitmap?>,
    private val latestCancelDiscreteZoom: State<() -> Unit>,
    private val latestTransform: State<PosterZoomTransform>,
    private val latestImageAspect: State<Float>,
    private val zoomTransform: MutableState<PosterZoomTransform>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            val width = latestViewport.value.width
            // Events are ignored while the viewport has no area or no image is loaded, so the
            // geometry never sees a zero-sized viewport.
            if (width <= 0 || latestViewport.value.height <= 0 || latestImage.value == null) return@detectTransformGestures
            // Stops an animated zoom first, so the animation does not overwrite the transform the
            // fingers are setting.
            latestCancelDiscreteZoom.value()
            val current = latestTransform.value
            // Pivots are measured from the viewport centre: with width 1080, a centroid at x = 540
            // gives pivotX = 0, and one at x = 0 gives pivotX = -540.
            val next = AndroidPosterZoomGeometry.transform(
                current = current,
                gestureScale = zoom,
                panX = pan.x,
                panY = pan.y,
                pivotX = centroid.x - width / 2f,
                pivotY = centroid.y - latestViewport.value.height / 2f,
                viewportWidth = width.toFloat(),
                viewportHeight = latestViewport.value.height.toFloat(),
                imageAspect = latestImageAspect.value,
            )
            zoomTransform.value = next
        }
    }
}
