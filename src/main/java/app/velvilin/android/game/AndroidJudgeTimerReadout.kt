/*
 * Draws a judge timer as MM:SS with a one-line status beneath, taking seconds, color, pause
 * dimming and status from the optional timer state, or showing fallbackSeconds in white when the
 * state is null. The warning pulse scale is always computed, but it is applied and exposed to
 * semantics only when warningPulse is true. Both texts replace their own semantics, so
 * accessibility reads the custom descriptions instead of the visible text.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
internal fun AndroidJudgeTimerReadout(
    fallbackSeconds: Int,
    state: AndroidJudgeTimerState?,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    signalTag: String = "",
    announceSignal: Boolean = true,
    warningPulse: Boolean = false,
) {
    // A null state shows fallbackSeconds, so the readout can render before any timer exists.
    val displaySeconds = state?.displaySeconds ?: fallbackSeconds
    val warningScale = rememberAndroidJudgeTimerWarningPulse(
        seconds = displaySeconds,
        state = state,
        enabled = warningPulse,
    )
    // The checks run in order, so the last-ten-seconds yellow wins over the Extra-stage green.
    val accentColor = when {
        state?.lastTenSeconds == true -> Color(0xFFFFCA38)
        state?.stage == AndroidJudgeTimerStage.Extra -> Color(0xFF80EDC3)
        else -> Color.White
    }
    val rawStatus = state?.statusText.orEmpty()
    // A single space keeps the status line's height when there is no status.
    val statusText = rawStatus.ifBlank { " " }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Minutes come from integer division and seconds from the remainder, so 125 seconds shows
        // "02:05".
        Text(
            text = "%02d:%02d".format(displaySeconds / 60, displaySeconds % 60),
            color = accentColor.copy(alpha = if (state?.paused == true) 0.65f else 1f),
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .then(
                    if (warningPulse) {
                        // The graphics layer scales only the drawing, so the pulse never shifts
                        // the layout around it.
                        Modifier.graphicsLayer {
                            scaleX = warningScale
                            scaleY = warningScale
                        }
                    } else {
                        Modifier
                    },
                )
                .clearAndSetSemantics {
                    contentDescription = "Осталось $displaySeconds секунд"
                    // Putting the scale in semantics lets tests read the current pulse value.
                    if (warningPulse) set(AndroidJudgeTimerPulseScaleKey, warningScale)
                },
        )
        Text(
            text = statusText,
            color = accentColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
            maxLines = 1,
            modifier = Modifier
                .then(if (signalTag.isBlank()) Modifier else Modifier.testTag(signalTag))
                .clearAndSetSemantics {
                    // With no state, the description is empty.
                    contentDescription = state?.accessibilityStatus.orEmpty()
                    // A polite live region waits for current speech to end before it announces a
                    // status change.
                    if (announceSignal) liveRegion = LiveRegionMode.Polite
                },
        )
    }
}
