/*
 * Computes pinch, pan and double-tap zoom transforms for a poster fitted inside a viewport. zoomAt
 * and transform both funnel into applyScale, which clamps the scale to MinScale..MaxScale, keeps
 * the anchor point fixed on screen and limits the pan so the scaled image cannot pull inside the
 * viewport edges. interpolate blends two transforms linearly, with the fraction clamped to 0..1.
 */
package app.velvilin.android.ui

import kotlin.math.max

object AndroidPosterZoomGeometry {
    fun interpolate(
        start: PosterZoomTransform,
        end: PosterZoomTransform,
        fraction: Float,
    ): PosterZoomTransform {
        val value = fraction.coerceIn(0f, 1f)
        return PosterZoomTransform(
            scale = start.scale + (end.scale - start.scale) * value,
            panX = start.panX + (end.panX - start.panX) * value,
            panY = start.panY + (end.panY - start.panY) * value,
        )
    }

    fun zoomAt(
        transform: PosterZoomTransform,
        requestedScale: Float,
        focalX: Float,
        focalY: Float,
        containerWidth: Int,
        containerHeight: Int,
        imageAspect: Float,
    ): PosterZoomTransform = applyScale(
        current = transform,
        requestedScale = requestedScale,
        anchorX = focalX,
        anchorY = focalY,
        panDeltaX = 0f,
        panDeltaY = 0f,
        viewportWidth = containerWidth.toFloat(),
        viewportHeight = containerHeight.toFloat(),
        imageAspect = imageAspect,
    )

    /**
     * The gesture factor multiplies the current scale, so a change of 1.1 at scale 2 requests 2.2.
     */
    fun transform(
        current: PosterZoomTransform,
        zoomChange: Float,
        panDeltaX: Float,
        panDeltaY: Float,
        anchorX: Float,
        anchorY: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        imageAspect: Float,
    ): PosterZoomTransform = applyScale(
        current = current,
        requestedScale = current.scale * zoomChange,
        anchorX = anchorX,
        anchorY = anchorY,
        panDeltaX = panDeltaX,
        panDeltaY = panDeltaY,
        viewportWidth = viewportWidth,
        viewportHeight = viewportHeight,
        imageAspect = imageAspect,
    )

    fun fitSize(
        viewportWidth: Float,
        viewportHeight: Float,
        imageAspect: Float,
    ): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f || imageAspect <= 0f) return 0f to 0f
        val viewportAspect = viewportWidth / viewportHeight
        // A viewport wider than the image fills its height: a 1000x500 viewport with aspect 0.5
        // gives 250x500; otherwise the width is filled.
        return if (viewportAspect > imageAspect) {
            imageAspect * viewportHeight to viewportHeight
        } else {
            viewportWidth to viewportWidth / imageAspect
        }
    }

    private fun applyScale(
        current: PosterZoomTransform,
        requestedScale: Float,
        anchorX: Float,
        anchorY: Float,
        panDeltaX: Float,
        panDeltaY: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        imageAspect: Float,
    ): PosterZoomTransform {
        val nextScale = requestedScale.coerceIn(MinScale, MaxScale)
        // The old scale is floored at MinScale so the ratio never divides by zero; scaling the
        // anchor's offset from the pan by this ratio keeps the point under the anchor in place.
        val ratio = nextScale / current.scale.coerceAtLeast(MinScale)
        val nextPanX = anchorX - (anchorX - current.panX) * ratio + panDeltaX
        val nextPanY = anchorY - (anchorY - current.panY) * ratio + panDeltaY
        val (fitWidth, fitHeight) = fitSize(viewportWidth, viewportHeight, imageAspect)
        // The pan limit is half of the scaled image's overflow past the viewport: a fit width of
        // 400 at scale 2 in a 400 viewport allows ±200, and no overflow forces the pan to 0.
        val maxPanX = max((fitWidth * nextScale - viewportWidth) / 2f, 0f)
        val maxPanY = max((fitHeight * nextScale - viewportHeight) / 2f, 0f)
        return PosterZoomTransform(
            scale = nextScale,
            panX = if (maxPanX == 0f) 0f else nextPanX.coerceIn(-maxPanX, maxPanX),
            panY = if (maxPanY == 0f) 0f else nextPanY.coerceIn(-maxPanY, maxPanY),
        )
    }

    const val MinScale = 1f
    const val MaxScale = 6f
    const val DoubleTapScale = 2.5f
}
