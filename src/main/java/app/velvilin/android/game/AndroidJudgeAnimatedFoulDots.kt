/*
 * Renders a row of four foul dots for one player identity, where newly added fouls pop with a
 * spring and play a Lottie impact burst. The public composable passes the clamped count to
 * AndroidJudgeFoulMotionState to learn which slots were just added. It then gives each slot a
 * FoulDotTrigger whose revision and delay drive that dot's own LaunchedEffect. Each dot keeps a
 * scale and an effect progress, both resting at 1, and exposes them through custom semantics keys
 * so tests can read the animation. When the motion duration scale is zero, everything snaps to
 * rest.
 */
package app.velvilin.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.velvilin.android.R
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Current dot scale: 1 at rest and 4.5 at the start of a pop.
 */
val AndroidJudgeFoulDotScaleKey = SemanticsPropertyKey<Float>("JudgeFoulDotScale")
/**
 * Impact burst progress: 1 means idle, and values below 1 mean the burst is playing.
 */
val AndroidJudgeFoulEffectProgressKey = SemanticsPropertyKey<Float>("JudgeFoulEffectProgress")
val AndroidJudgeFoulAssetReadyKey = SemanticsPropertyKey<Boolean>("JudgeFoulAssetReady")

@Composable
fun AndroidJudgeAnimatedFoulDots(identity: String, count: Int, scale: Float) {
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.judge_foul_impact))
    // Keyed on identity so that a different player starts from fresh state and triggers instead of
    // animating from the previous player's count.
    var state by remember(identity) { mutableStateOf(AndroidJudgeFoulMotionState.start(identity, count)) }
    // There is always one trigger per slot, so the Row's indexes 0 to 3 stay in range.
    var triggers by remember(identity) { mutableStateOf(List(4) { FoulDotTrigger() }) }
    // Counts outside 0 to 4 are clamped: 6 shows four active dots and -1 shows none.
    val normalizedCount = count.coerceIn(0, 4)
    LaunchedEffect(identity, normalizedCount) {
        // observe compares the new count with the stored state and reports the slots that were
        // just added, in the order they were added.
        val transition = state.observe(identity, normalizedCount)
        state = transition.state
        // When animations are disabled, every trigger is cleared so no dot pops.
        val motionDisabled = currentCoroutineContext()[MotionDurationScale]?.scaleFactor == 0f
        // Newly added fouls are staggered by 120 ms in the order they were added.
        triggers = triggers.mapIndexed { slot, trigger ->
            when {
                motionDisabled || slot >= normalizedCount -> FoulDotTrigger()
                // Bumping the revision restarts that dot's effect. For example, addedSlots [2, 3]
                // gives slot 2 no delay and slot 3 a delay of 120 ms.
                slot in transition.addedSlots -> FoulDotTrigger(
                    revision = trigger.revision + 1,
                    delayMillis = transition.addedSlots.indexOf(slot) * 120,
                )
                else -> trigger
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp * scale), verticalAlignment = Alignment.Top) {
        repeat(4) { index ->
            key(identity, index) {
                // Keying on identity and index gives each dot its own remembered Animatables,
                // which are discarded when the player changes.
                AnimatedFoulDot(
                    identity = identity,
                    index = index,
                    active = index < normalizedCount,
                    trigger = triggers[index],
                    scale = scale,
                    composition = composition,
                )
            }
        }
    }
}

@Composable
private fun AnimatedFoulDot(
    identity: String,
    index: Int,
    active: Boolean,
    trigger: FoulDotTrigger,
    scale: Float,
    composition: com.airbnb.lottie.LottieComposition?,
) {
    val dot = remember { Animatable(1f) }
    val effect = remember { Animatable(1f) }
    // Derived so the Lottie layer is composed only while the burst is in flight.
    val effectVisible by remember { derivedStateOf { effect.value < 1f } }

    LaunchedEffect(active, trigger, composition) {
        // A revision of 0 means no pop was requested, and without a loaded composition no burst
        // can play, so the dot rests.
        if (!active || trigger.revision == 0 || composition == null) {
            dot.snapTo(1f)
            effect.snapTo(1f)
            return@LaunchedEffect
        }
        if (currentCoroutineContext()[MotionDurationScale]?.scaleFactor == 0f) {
            dot.snapTo(1f)
            effect.snapTo(1f)
            return@LaunchedEffect
        }
        try {
            if (trigger.delayMillis > 0) {
                // The stagger runs as a throwaway animation on the frame clock instead of a plain
                // delay, so the motion duration scale stretches it the same way it stretches the
                // pop.
                Animatable(0f).animateTo(
                    targetValue = 1f,
                    animationSpec = tween(trigger.delayMillis, easing = LinearEasing),
                )
            }
            // The dot jumps to 4.5 times its size and the burst to progress 0, then both animate
            // back to 1.
            dot.snapTo(4.5f)
            effect.snapTo(0f)
            // coroutineScope waits for both the spring and the 700 ms tween, so the finally block
            // runs only after the longer of the two ends.
            coroutineScope {
                launch { dot.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 200f)) }
                launch { effect.animateTo(1f, tween(700, easing = LinearEasing)) }
            }
        } finally {
            // Settle back to rest even when the animation is cancelled.
            withContext(NonCancellable) {
                dot.snapTo(1f)
                effect.snapTo(1f)
            }
        }
    }

    // The outer box replaces its children's semantics with just the three test keys, read from the
    // live Animatable values.
    Box(
        modifier = Modifier
            .size(6.dp * scale)
            .testTag("judge.foul.dot_${identity}_$index")
            .clearAndSetSemantics {
                set(AndroidJudgeFoulDotScaleKey, dot.value)
                set(AndroidJudgeFoulEffectProgressKey, effect.value)
                set(AndroidJudgeFoulAssetReadyKey, composition != null)
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(6.dp * scale).graphicsLayer {
                scaleX = dot.value
                scaleY = dot.value
                // Lifts the dot while it is enlarged: at 4.5 the factor is (4.5 - 1) / 3.5 = 1, a
                // full 16 dp times scale upward, falling to 0 at rest.
                translationY = -(scale * 16f).dp.toPx() * (dot.value - 1f) / 3.5f
            }.clip(CircleShape).background(if (active) Color.White else Color.White.copy(alpha = 0.18f)),
        )
        if (effectVisible && composition != null) {
            // Sized to 64 dp times scale regardless of the 6 dp parent so the burst spills past
            // the dot, and its semantics are cleared.
            LottieAnimation(
                composition = composition,
                progress = { effect.value },
                modifier = Modifier.requiredSize(64.dp * scale).align(Alignment.Center).clearAndSetSemantics { },
            )
        }
    }
}
