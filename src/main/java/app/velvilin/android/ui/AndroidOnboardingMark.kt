/*
 * Shows an animated brand mark: a rounded-corner image sitting on a soft radial blue halo. A
 * one-shot `alpha` value fades the mark in and also drives an entrance scale. An infinite
 * transition supplies two values, `pulse` for scale and `glow` for halo and shadow strength. Both
 * share the same 2400 ms reversing cycle, so the breathing motion and the glow stay in step.
 */
package app.velvilin.android.ui

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.velvilin.android.R
import kotlinx.coroutines.delay

@Composable
fun AndroidOnboardingMark() {
    // Starts false so the appear animation begins at 0; the effect below flips it to start the
    // fade-in.
    var shown by remember { mutableStateOf(false) }

    // Keyed on `Unit`, this runs once each time the mark enters composition, not on recomposition,
    // so the entrance plays only once.
    LaunchedEffect(Unit) {
        delay(40)
        shown = true
    }

    val transition = rememberInfiniteTransition(label = "mark")
    // Breathing scale factor that swings between 1 and 1.035, taking 2400 ms each way.
    val pulse by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_400, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // Used both as the halo's centre alpha and as the shadow's ambient alpha, so both brighten
    // together.
    val glow by transition.animateFloat(
        initialValue = 0.22f,
        targetValue = 0.48f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_400, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )
    // Moves from 0 to 1 over 700 ms after `shown` flips, then stays at 1.
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(700, easing = EaseOutCubic),
        label = "appear",
    )

    val markShape = RoundedCornerShape(34.dp)
    Box(
        modifier = Modifier
            .size(220.dp)
            .graphicsLayer {
                this.alpha = alpha
                // The entrance and the pulse multiply. At alpha 0 the scale is 0.86, at alpha 0.5
                // it is 0.93, and at alpha 1 with pulse 1.035 it is 1.035.
                val scale = (0.86f + alpha * 0.14f) * pulse
                scaleX = scale
                scaleY = scale
            },
        contentAlignment = Alignment.Center,
    ) {
        // The halo is 200 dp inside the 220 dp box, so the extra pulse scale still keeps it within
        // the box's own bounds.
        Box(
            modifier = Modifier
                .size(200.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            velviLinBlue.copy(alpha = glow),
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )
        // The image is cropped to fill a 132 dp square and clipped to `markShape`, the same shape
        // its shadow uses, so the shadow outline matches the visible corners.
        Image(
            painter = painterResource(R.drawable.velvilin_mark),
            contentDescription = "VelviLin",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(132.dp)
                .shadow(
                    elevation = 28.dp,
                    shape = markShape,
                    spotColor = velviLinBlue,
                    ambientColor = velviLinBlue.copy(alpha = glow),
                )
                .clip(markShape),
        )
    }
}
