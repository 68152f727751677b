/*
 * Scales an element slightly up and down in a repeating pulse, but only while the screen's
 * lifecycle is resumed and system motion is not turned off. A lifecycle observer and a one-time
 * read of the motion scale each set a state flag. When both flags are true, an infinite transition
 * drives the scale; otherwise the scale stays at 1. The same value goes to the graphics layer on
 * both axes and to a semantics property.
 */
package app.velvilin.android.game

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Exposes the current pulse scale in the semantics tree, so the node's scale can be read back.
 */
internal val AndroidJudgePlayPulseScaleKey = SemanticsPropertyKey<Float>("AndroidJudgePlayPulseScale")

@Composable
internal fun Modifier.androidJudgePlayPulse(): Modifier {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The flag starts from the current lifecycle state, so an element that appears on an already
    // resumed screen pulses without waiting for ON_RESUME. Keying on the lifecycle gives a new
    // owner fresh state.
    val lifecycleActive = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(lifecycle) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> lifecycleActive.value = true
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY -> lifecycleActive.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        // Removing the observer on dispose or on a lifecycle change stops old lifecycles from
        // writing into this state.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Pulse only when animations are not disabled (motion scale of zero).
    val motionAllowed = remember { mutableStateOf(false) }
    // If no MotionDurationScale is in the effect's context, the scale counts as 1 (motion on). The
    // flag starts false, so the element stays unscaled until this effect has run.
    LaunchedEffect(Unit) {
        motionAllowed.value = (coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f) > 0f
    }

    val shouldAnimate = lifecycleActive.value && motionAllowed.value
    val playPulseScale = if (shouldAnimate) {
        // The transition is remembered only inside this branch, so when shouldAnimate turns false
        // it is dropped, and a later restart begins again at 1f. Each cycle is 650 ms up to 1.035
        // (3.5% larger) and 650 ms back down, 1.3 s in total.
        val pulseTransition = rememberInfiniteTransition(label = "judgePlayPulse")
        pulseTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.035f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 650, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "judgePlayPulseScale"
        ).value
    } else {
        1f
    }

    // Scaling in the graphics layer leaves the measured size unchanged, so neighbouring layout
    // does not shift while pulsing.
    return graphicsLayer {
        scaleX = playPulseScale
        scaleY = playPulseScale
    }.semantics {
        set(AndroidJudgePlayPulseScaleKey, playPulseScale)
    }
}
