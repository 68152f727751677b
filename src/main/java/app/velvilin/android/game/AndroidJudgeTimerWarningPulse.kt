/*
 * Drives a short scale pulse for the judge timer. Each call builds a TimerPulseFrame from its
 * inputs, and a LaunchedEffect keyed on that frame compares it with the previous frame kept in
 * remembered state. When enteredWarningFrom reports a warning entry, the shared Animatable grows
 * to 1.08 and settles back to 1; otherwise it snaps to 1. The current scale is returned by reading
 * pulse.value during composition.
 */
package app.velvilin.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.semantics.SemanticsPropertyKey
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * A semantics property that carries a Float under the pulse-scale name, so the scale can be read
 * from the semantics tree, for example in UI tests.
 */
val AndroidJudgeTimerPulseScaleKey = SemanticsPropertyKey<Float>(
    "AndroidJudgeTimerPulseScale",
)

@Composable
internal fun rememberAndroidJudgeTimerWarningPulse(
    seconds: Int,
    state: AndroidJudgeTimerState?,
    enabled: Boolean,
): Float {
    val pulse = remember { Animatable(1f) }
    val previous = remember { mutableStateOf<TimerPulseFrame?>(null) }
    val frame = TimerPulseFrame(
        enabled = enabled,
        speech = state?.speech == true,
        stage = state?.stage,
        seconds = seconds,
        paused = state?.paused == true,
    )
    LaunchedEffect(frame) {
        val previousFrame = previous.value
        // The new frame is stored before the check, so the next run compares against it even if
        // this run is cancelled mid-animation.
        previous.value = frame
        if (frame.enteredWarningFrom(previousFrame)) {
            // A MotionDurationScale factor of 0 counts as reduced motion; then no animation runs.
            val reduceMotion = currentCoroutineContext()[
                MotionDurationScale
            ]?.scaleFactor == 0f
            if (!reduceMotion) {
                try {
                    pulse.animateTo(
                        1.08f,
                        tween(durationMillis = 90, easing = FastOutSlowInEasing),
                    )
                    pulse.animateTo(
                        1f,
                        tween(durationMillis = 510, easing = FastOutSlowInEasing),
                    )
                } finally {
                    // NonCancellable lets the reset finish when a newer frame cancels this run, so
                    // an interrupted pulse does not leave the scale above 1.
                    withContext(NonCancellable) { pulse.snapTo(1f) }
                }
                return@LaunchedEffect
            }
        }
        // This is reached on reduced motion or when no warning entry happened, and it clears any
        // leftover scale.
        pulse.snapTo(1f)
    }
    return pulse.value
}
