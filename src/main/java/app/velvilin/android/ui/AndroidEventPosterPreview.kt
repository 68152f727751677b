/*
 * Shows an event poster full-screen in a dialog, either from a bitmap the caller passes in or from
 * one loaded by URL, and lets the user zoom and pan it with pinch, double tap or three buttons.
 * All zoom state lives in one PosterZoomTransform, with a scale and pixel pan, that the image's
 * graphics layer reads; every change goes through AndroidPosterZoomGeometry.zoomAt. Gestures write
 * the transform directly, while double tap and the buttons animate toward a target. An animation
 * token plus a job handle lets any newer change, touch, resize or poster switch stop a running
 * animation so it no longer writes.
 */
package app.velvilin.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Call from composition with either a ready image or a URL to load. onClose is called both by the
 * close button and by the dialog's dismiss request. The zoom state is reset whenever the image,
 * URL, loaded bitmap or container size changes.
 */
@Composable
fun AndroidEventPosterPreview(
    image: ImageBitmap?,
    url: String,
    onClose: () -> Unit,
) {
    val load = if (image == null) rememberPosterBitmap(url) else PosterBitmapLoadState(finished = true, bitmap = null)
    val activeBitmap = image ?: load.bitmap?.asImageBitmap()
    // Width over height, so an 800×1200 poster gives 0.667; with no bitmap yet it falls back to 1.
    val imageAspect = activeBitmap?.let { it.width.toFloat() / it.height.toFloat() } ?: 1f
    // The pointerInput blocks restart only when image, url or container size change, so their
    // long-lived lambdas read bitmap, aspect, transform and size through these updated-state
    // holders instead of values captured when the block started.
    val latestBitmap by rememberUpdatedState(activeBitmap)
    val latestAspect by rememberUpdatedState(imageAspect)
    val containerSize = remember(image, url) { mutableStateOf(IntSize.Zero) }
    val zoomTransform = remember(url, image) { mutableStateOf(PosterZoomTransform()) }
    val latestTransform by rememberUpdatedState(zoomTransform.value)
    val latestContainerSize by rememberUpdatedState(containerSize.value)
    // The job handle lets the current animation be cancelled. The token is bumped on every cancel
    // so that a superseded job, whose finally block still runs after cancellation, can tell it is
    // stale and skip its writes.
    val animationJob = remember(image, url) { mutableStateOf<Job?>(null) }
    val animationToken = remember(image, url) { mutableIntStateOf(0) }
    val animationProgress = remember(url, image) { Animatable(0f) }
    val coroutineScope = rememberCoroutineScope()

    // Bumping the token before cancel() matters: cancellation is cooperative, so the old job may
    // still run one more frame callback or its finally block, and those check the token.
    fun cancelZoomAnimation() {
        animationToken.intValue += 1
        animationJob.value?.cancel()
        animationJob.value = null
    }

    // Starts from whatever transform is showing now, so a second tap mid-animation continues
    // smoothly from the partly animated state instead of jumping back.
    fun animateZoomTransform(
        target: PosterZoomTransform,
    ) {
        cancelZoomAnimation()
        val token = animationToken.intValue
        val start = zoomTransform.value
        animationJob.value = coroutineScope.launch {
            // Animations are disabled system-wide: jump straight to the target.
            if (coroutineContext[MotionDurationScale]?.scaleFactor == 0f) {
                if (animationToken.intValue == token) {
                    zoomTransform.value = target
                    animationJob.value = null
                }
                return@launch
            }
            try {
                animationProgress.snapTo(0f)
                // Each frame blends start and target by progress over 240 ms and passes the blend
                // back through zoomAt at the centre. The frames therefore go through the same
                // geometry as gestures. The aspect and container size are those of the composition
                // that launched the job.
                animationProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(240, easing = FastOutSlowInEasing),
                ) {
                    if (animationToken.intValue == token) {
                        zoomTransform.value = AndroidPosterZoomGeometry.interpolate(start, target, value).let { interpolated ->
                            AndroidPosterZoomGeometry.zoomAt(
                                transform = interpolated,
                                requestedScale = interpolated.scale,
                                focalX = 0f,
                                focalY = 0f,
                                containerWidth = containerSize.value.width,
                                containerHeight = containerSize.value.height,
                                imageAspect = imageAspect,
                            )
                        }
                    }
                }
            } finally {
                // Reached on normal completion and on cancellation. It lands exactly on the target
                // only if no newer change has happened since, which the token shows.
                if (animationToken.intValue == token) {
                    zoomTransform.value = target
                    animationJob.value = null
                }
            }
        }
    }

    // Keyed on load.bitmap as well, so when a URL load finishes, any transform made before the
    // bitmap arrived is discarded.
    LaunchedEffect(image, load.bitmap, url) {
        cancelZoomAnimation()
        zoomTransform.value = PosterZoomTransform()
    }

    // These closures are recreated on each composition. Wrapping them in updated state lets the
    // gesture coroutines always call the current ones.
    val cancelAction: () -> Unit = { cancelZoomAnimation() }
    val latestCancelZoom by rememberUpdatedState(cancelAction)
    val animateAction: (PosterZoomTransform) -> Unit = { target -> animateZoomTransform(target) }
    val latestAnimateZoom by rememberUpdatedState(animateAction)

    // Ensures no animation job keeps writing the transform after the dialog leaves composition or
    // moves on to a different poster.
    DisposableEffect(image, url) {
        onDispose { cancelZoomAnimation() }
    }

    // Platform default width is off and the dialog doesn't fit system windows, so the black
    // surface covers the whole screen. safeDrawingPadding on the column then keeps the header and
    // controls clear of system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("games.event.announcement.poster.fullscreen"),
            color = Color.Black,
        ) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Афиша", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.testTag("games.event.announcement.poster.close"),
                    ) { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White) }
                }

                // weight(1f) gives the zoom area all height left by the header and controls.
                // clipToBounds stops the scaled image drawing over them.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .onSizeChanged { size ->
                            if (size != containerSize.value) {
                                cancelZoomAnimation()
                                containerSize.value = size
                                zoomTransform.value = PosterZoomTransform()
                            }
                        }
                        .pointerInput(image, url, containerSize.value) {
                            // Any new touch interrupts a running zoom animation.
                            awaitEachGesture {
                                // requireUnconsumed = false makes this see every first touch even
                                // when the transform or tap detectors have already consumed it.
                                awaitFirstDown(requireUnconsumed = false)
                                latestCancelZoom()
                            }
                        }
                        .pointerInput(image, url, containerSize.value) {
                            // Rotation is ignored. The focal point is the gesture centroid
                            // relative to the container centre, shifted by the current pan and
                            // backed off by this event's pan. With a 1000 px wide container,
                            // centroid x 700, panX 0 and pan.x 10, focalX is 700 − 500 + 0 − 10 =
                            // 190.
                            detectTransformGestures { centroid, pan, gestureZoom, _ ->
                                if (latestBitmap == null) return@detectTransformGestures
                                latestCancelZoom()
                                val current = latestTransform
                                val nextScale = current.scale * gestureZoom
                                zoomTransform.value = AndroidPosterZoomGeometry.zoomAt(
                                    transform = current,
                                    requestedScale = nextScale,
                                    focalX = centroid.x - latestContainerSize.width / 2f + current.panX - pan.x,
                                    focalY = centroid.y - latestContainerSize.height / 2f + current.panY - pan.y,
                                    containerWidth = latestContainerSize.width,
                                    containerHeight = latestContainerSize.height,
                                    imageAspect = latestAspect,
                                )
                            }
                        }
                        .pointerInput(image, url, containerSize.value) {
                            // Double tap toggles: above 1.01 it returns to scale 1, otherwise it
                            // goes to 2, centred on the tapped point. The 1.01 margin treats tiny
                            // float drift near 1, such as 1.004, as unzoomed.
                            detectTapGestures(
                                onDoubleTap = { offset ->
                                    if (latestBitmap != null) {
                                        val current = latestTransform
                                        val target = AndroidPosterZoomGeometry.zoomAt(
                                            transform = current,
                                            requestedScale = if (current.scale > 1.01f) 1f else 2f,
                                            focalX = offset.x - latestContainerSize.width / 2f,
                                            focalY = offset.y - latestContainerSize.height / 2f,
                                            containerWidth = latestContainerSize.width,
                                            containerHeight = latestContainerSize.height,
                                            imageAspect = latestAspect,
                                        )
                                        latestAnimateZoom(target)
                                    }
                                },
                            )
                        }
                        .testTag("games.event.announcement.poster.zoom-surface"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The transform is read inside the graphicsLayer block, so zoom changes only
                    // update the layer instead of recomposing the image. ContentScale.Fit makes
                    // scale 1 the whole poster.
                    if (activeBitmap != null) {
                        Image(
                            bitmap = activeBitmap,
                            contentDescription = "Афиша целиком. Проведите двумя пальцами, чтобы увеличить; дважды коснитесь для масштабирования",
                            modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = zoomTransform.value.scale
                                scaleY = zoomTransform.value.scale
                                translationX = zoomTransform.value.panX
                                translationY = zoomTransform.value.panY
                            }
                            .testTag("games.event.announcement.poster.zoom-image"),
                            contentScale = ContentScale.Fit,
                        )
                    } else if (!load.finished) {
                        CircularProgressIndicator(color = Color.White)
                    } else {
                        Text("Не удалось загрузить афишу", color = Color.White)
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Zooms out by a factor of 1.5 around the centre, so scale 2 requests 1.333.
                    // Disabled with no bitmap, as are the other two controls.
                    ZoomControl(
                        label = "−",
                        accessibilityLabel = "Уменьшить масштаб",
                        tag = "games.event.announcement.poster.zoom-out",
                        enabled = activeBitmap != null,
                        onClick = {
                            val target = AndroidPosterZoomGeometry.zoomAt(
                                transform = latestTransform,
                                requestedScale = latestTransform.scale / 1.5f,
                                focalX = 0f,
                                focalY = 0f,
                                containerWidth = latestContainerSize.width,
                                containerHeight = latestContainerSize.height,
                                imageAspect = imageAspect,
                            )
                            animateZoomTransform(target)
                        },
                    )
                    // Animates back to a default transform rather than snapping, so it can be
                    // interrupted like the other controls.
                    ZoomControl(
                        label = "Сбросить",
                        accessibilityLabel = "Сбросить масштаб",
                        tag = "games.event.announcement.poster.zoom-reset",
                        enabled = activeBitmap != null,
                        onClick = { animateZoomTransform(PosterZoomTransform()) },
                    )
                    // Zooms in by 1.5 around the centre, so scale 1 requests 1.5 and a second
                    // press 2.25, before zoomAt applies the geometry.
                    ZoomControl(
                        label = "+",
                        accessibilityLabel = "Увеличить масштаб",
                        tag = "games.event.announcement.poster.zoom-in",
                        enabled = activeBitmap != null,
                        onClick = {
                            val target = AndroidPosterZoomGeometry.zoomAt(
                                transform = latestTransform,
                                requestedScale = latestTransform.scale * 1.5f,
                                focalX = 0f,
                                focalY = 0f,
                                containerWidth = latestContainerSize.width,
                                containerHeight = latestContainerSize.height,
                                imageAspect = imageAspect,
                            )
                            animateZoomTransform(target)
                        },
                    )
                }

                // Shows the scale as a truncated percentage, so 1.333 reads 133%. It also names
                // what a double tap will do, using the same 1.01 threshold as the double-tap
                // handler.
                Text(
                    "${(zoomTransform.value.scale * 100).toInt()}% · Двойное касание — ${if (zoomTransform.value.scale > 1.01f) "целиком" else "увеличить"}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp)
                        .testTag("games.event.announcement.poster.zoom-level"),
                    color = Color.White.copy(alpha = 0.78f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Each control takes an equal share of the row through weight(1f) and keeps at least a 48 dp touch
 * height. The semantics label lets screen readers speak a description instead of the bare minus or
 * plus glyph.
 */
@Composable
private fun RowScope.ZoomControl(
    label: String,
    accessibilityLabel: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .padding(horizontal = 2.dp)
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .semantics { contentDescription = accessibilityLabel }
            .testTag(tag),
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
    ) { Text(text = label, maxLines = 1) }
}
