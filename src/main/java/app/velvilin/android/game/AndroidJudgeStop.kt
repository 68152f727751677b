/*
 * Draws a slide-to-stop bar for the judge and a dialog for choosing which team won. The bar keeps
 * the horizontal drag distance in pixels as local state. The track width, the tint strength and
 * the label opacity are all derived from that distance. Letting go near the end of the track calls
 * onStop, while accessibility services get a click action that calls onStop directly. The dialog
 * reports one of three outcomes through onPick or a cancel through onCancel, and the caller
 * decides when each composable is shown.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardDoubleArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaWinningTeam

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun AndroidJudgeStopBar(
  onStop: () -> Unit,
  scale: Float = 1f,
  modifier: Modifier = Modifier,
) {
  // Sizes are dp values multiplied by scale, so at scale 1 the bar is 260 by 64 and the thumb is
  // 50 across.
  val barWidth = 260f * scale
  val barHeight = 64f * scale
  val thumbDiameter = 50f * scale
  // The touch square is never smaller than the thumb. At scale 1, min(48, 64) = 48 and max(50, 48)
  // = 50, so it matches the thumb. At scale 0.5 the thumb is 25 and min(48, 32) = 32, so the touch
  // square is larger.
  val touchAreaHeight = max(thumbDiameter, min(48f, barHeight))
  val density = LocalDensity.current
  // The usable travel is the bar width minus the thumb minus 7 dp of padding on each side. At
  // scale 1 that is 260 - 50 - 14 = 196 dp, which becomes 392 px at density 2.
  val dragRangePx = with(density) {
    (barWidth - thumbDiameter - (7f * 2f * scale)).dp.toPx()
  }
  // Holding the newest onStop lets the gesture and semantics lambdas call it without restarting
  // pointerInput.
  val latestOnStop by rememberUpdatedState(onStop)
  var dragOffsetPx by remember { mutableFloatStateOf(0f) }
  // The zero-range guard avoids dividing by zero when a tiny scale leaves no travel.
  val progress = if (dragRangePx <= 0f) 0f else (dragOffsetPx / dragRangePx).coerceIn(0f, 1f)

  Box(
    modifier = modifier
      .width(barWidth.dp)
      .height(barHeight.dp)
      .testTag("judge_stop")
      .semantics {
        role = Role.Button
        contentDescription = "Завершить игру"
        onClick(label = "Выбрать победителя") {
          latestOnStop()
          true
        }
      },
    contentAlignment = Alignment.TopStart,
  ) {
    // This track starts at thumb width and grows by the drag offset, so it trails the thumb.
    Box(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .offset(x = (7f * scale).dp, y = 0.dp)
        .width(thumbDiameter.dp + with(density) { dragOffsetPx.toDp() })
        .height(thumbDiameter.dp)
        .clip(RoundedCornerShape(thumbDiameter.dp))
        .background(Color.Black.copy(alpha = 0.12f))
        .testTag("JudgeStopTrack"),
    )
    // This overlay has the same geometry as the track, and its alpha rises from 0.03 to 0.15 as
    // progress goes from 0 to 1.
    Box(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .offset(x = (7f * scale).dp, y = 0.dp)
        .width(thumbDiameter.dp + with(density) { dragOffsetPx.toDp() })
        .height(thumbDiameter.dp)
        .clip(RoundedCornerShape(thumbDiameter.dp))
        .background(velviLinBlue.copy(alpha = 0.03f + 0.12f * progress)),
    )
    Text(
      text = "СТОП ИГРА",
      modifier = Modifier.align(Alignment.Center),
      color = Color.White.copy(alpha = 0.62f + 0.22f * progress),
      fontSize = (16f * scale).sp,
      fontWeight = FontWeight.Bold,
    )
    Box(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .size(touchAreaHeight.dp)
        .testTag("JudgeStopTouchTarget")
        .offset {
          // The touch square is wider than the thumb, so it shifts left by half the difference to
          // keep the centred thumb at the 7 dp padding. At scale 0.5 that is 3.5 - (32 - 25) / 2 =
          // 0 dp.
          val thumbLeft = with(density) {
            (7f * scale - (touchAreaHeight - thumbDiameter) / 2f).dp.toPx()
          } + dragOffsetPx
          IntOffset(thumbLeft.roundToInt(), 0)
        }
        .pointerInput(dragRangePx) {
          detectHorizontalDragGestures(
            onDragEnd = {
              // Releasing past 88% of the track counts as a stop.
              if (dragRangePx > 0f && dragOffsetPx / dragRangePx > 0.88f) {
                // With a 392 px range, the release must be past about 345 px. The offset resets
                // either way, so the thumb snaps back.
                latestOnStop()
              }
              dragOffsetPx = 0f
            },
            onDragCancel = {
              dragOffsetPx = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
              dragOffsetPx = (dragOffsetPx + dragAmount).coerceIn(0f, dragRangePx)
            },
          )
        },
      contentAlignment = Alignment.Center,
    ) {
      Box(
        modifier = Modifier
          .size(thumbDiameter.dp)
          .clip(CircleShape)
          .background(velviLinBlue.copy(alpha = 0.92f))
          .testTag("JudgeStopThumb"),
        contentAlignment = Alignment.Center,
      ) {
        // The icon has no description because the outer box already carries the button semantics.
        Icon(
          imageVector = Icons.Filled.KeyboardDoubleArrowRight,
          contentDescription = null,
          modifier = Modifier.size((28f * scale).dp),
          tint = Color.White,
        )
      }
    }
  }
}

/**
 * This dialog never hides itself. Every button, and dismissing from outside, only calls a
 * callback, and confirmButton is left empty so the three team buttons are the only ways to pick.
 */
@Composable
internal fun AndroidJudgeStopDialog(
  onPick: (SportsMafiaWinningTeam) -> Unit,
  onCancel: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onCancel,
    confirmButton = {},
    dismissButton = { TextButton(onClick = onCancel) { Text("Отмена") } },
    title = { Text("Победитель игры?") },
    text = {
      Column {
        TextButton(onClick = { onPick(SportsMafiaWinningTeam.Civilians) }, modifier = Modifier.testTag("judge_stop_civilians")) { Text("Победили мирные") }
        TextButton(onClick = { onPick(SportsMafiaWinningTeam.Mafia) }, modifier = Modifier.testTag("judge_stop_mafia")) { Text("Победила мафия") }
        TextButton(onClick = { onPick(SportsMafiaWinningTeam.Draw) }, modifier = Modifier.testTag("judge_stop_draw")) { Text("Ничья") }
      }
    },
  )
}
