/*
 * Shows a vertical snapping wheel of point values from 0 to maximumTicks and reports the row
 * nearest the vertical middle through onSelected. The list state feeds a derived centered value.
 * That value restyles the middle row and also triggers the callback. Tapping a row scrolls it to
 * the middle, and the new position then flows back through the same derived value.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags

import kotlin.math.abs

import kotlinx.coroutines.launch

@Composable
internal fun AndroidJudgePointsWheel(
    initialTicks: Int,
    maximumTicks: Int,
    tint: Color,
    onSelected: (Int) -> Unit,
) {
    // The viewport holds three 44dp rows. With item index initialTicks at the top, the next item
    // holds tick initialTicks (item index = tick + 1), so that tick starts in the middle row.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialTicks)
    val coroutineScope = rememberCoroutineScope()
    val centeredTicks by remember(initialTicks, listState) {
        derivedStateOf {
            // Takes the visible item whose center is closest to the viewport middle and subtracts
            // one for the leading spacer, so item index 5 gives 4 ticks. Before the first layout
            // the visible list is empty and initialTicks is used. The coerce stops a nearest
            // spacer from giving -1 or maximumTicks + 1.
            val middle = listState.layoutInfo.viewportSize.height / 2
            (listState.layoutInfo.visibleItemsInfo
                .minByOrNull { item -> abs(item.offset + item.size / 2 - middle) }
                ?.let { item -> item.index - 1 }
                ?: initialTicks)
                .coerceIn(0, maximumTicks)
        }
    }

    // Runs on first composition and again on every change of the centered value, so the caller
    // also receives the starting value.
    LaunchedEffect(centeredTicks) {
        onSelected(centeredTicks)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A highlight band one row tall, drawn behind the list to mark the middle slot.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = 0.20f)),
        )

        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .height(132.dp)
                .testTag("judge_result_points_wheel"),
            flingBehavior = rememberSnapFlingBehavior(listState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // One spacer item before and after the ticks so the first and last can reach the center.
            items(maximumTicks + 3) { index ->
                val ticks = index - 1
                // Indices 0 and maximumTicks + 2 map to -1 and maximumTicks + 1, so they become
                // blank spacer rows.
                if (ticks !in 0..maximumTicks) {
                    Box(modifier = Modifier.height(44.dp))
                } else {
                    val isCenter = ticks == centeredTicks
                    // The count is shown in tenths with a comma, so 27 ticks reads "2,7".
                    Text(
                        text = "${ticks / 10},${ticks % 10}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clickable {
                                // Item index ticks holds tick ticks - 1, so scrolling it to the
                                // top leaves this tick in the middle row.
                                coroutineScope.launch {
                                    listState.animateScrollToItem(ticks)
                                }
                            }
                            .testTag(AndroidUiTags.judgeResultWheelTick(ticks))
                            .wrapContentHeight(Alignment.CenterVertically),
                        color = if (isCenter) Color.White else Color(0xFFA9B8D0),
                        fontSize = if (isCenter) 27.sp else 20.sp,
                        fontWeight = if (isCenter) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
