/*
 * Draws the judge's day-phase control. When the snapshot reports a reason to skip voting, it shows
 * a strip that finishes the day discussion; otherwise it shows a grid of seat buttons that toggle
 * nominations. Every tap becomes an action handed to onAction. The composable holds no state of
 * its own, so highlights and order badges change only when a new snapshot with updated nominees
 * arrives.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot

@Composable
internal fun AndroidJudgeNominations(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    // A non-null skip reason replaces the whole grid, and the early return stops anything below
    // from being composed.
    val skip = game.dayVotingSkipReason
    if (skip != null) {
        // gameDayNumber may be null, and the strip then shows day 1.
        val dayNumber = game.gameDayNumber ?: 1
        AndroidJudgeSkipStrip(skip, dayNumber) {
            onAction(action(SportsMafiaGameActionKind.FinishDayDiscussion))
        }
        return
    }
    // Sorting by seat number keeps the layout stable whatever order game.players arrives in.
    val players = game.players.sortedBy { it.seatNumber }
    // Players are split into rows of at most five, for example 12 players give rows of 5, 5 and 2.
    // Each button has weight 1f, so the two buttons in a short last row share the full width and
    // are wider than the others.
    val rows = players.chunked(5)
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "После речей — голосование",
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        rows.forEach { rowPlayers ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowPlayers.forEach { player ->
                    val nominationIndex = game.nominees.indexOf(player.id).takeIf { it >= 0 }
                    // The order is 1-based. With nominees [p7, p3], player p3 gets order 2 and its
                    // badge shows "2".
                    val order = nominationIndex?.plus(1)
                    val background = if (order != null) {
                        velviLinBlue.copy(alpha = 0.92f)
                    } else {
                        Color.White.copy(alpha = 0.12f)
                    }
                    // A dead player who is not nominated is drawn at 0.35 alpha. A dead player who
                    // is nominated keeps full opacity, so the nomination stays readable.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(28.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(background)
                                .clickable {
                                    // Every seat gets the same ToggleNominee action carrying its
                                    // player id, whether it is alive or dead.
                                    onAction(action(SportsMafiaGameActionKind.ToggleNominee, player.id))
                                }.alpha(if (!player.isAlive && order == null) 0.35f else 1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = player.seatNumber.toString(),
                            color = Color.White.copy(alpha = if (order != null) 1f else 0.72f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The badge exists only for nominees. It sits at the top-end corner,
                        // shifted 4dp right and 4dp up, and shows the order.
                        if (order != null) {
                            Box(
                                modifier =
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(4.dp, (-4).dp)
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.28f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = order.toString(),
                                    color = Color.White,
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the place of the nomination grid when day voting is skipped: the day, the snapshot's reason
 * in words, and a tap that finishes the day discussion.
 */
@Composable
private fun AndroidJudgeSkipStrip(reason: String, dayNumber: Int, onFinish: () -> Unit) {
    // The clickable modifier covers the whole padded strip, so a tap anywhere on it calls
    // onFinish.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onFinish)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("День $dayNumber · голосования не будет", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The reason text is limited to two lines and then ellipsized, so a long reason cannot
        // push the finish label out of the strip.
        Text(skipText(reason), color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("Завершить речи", color = velviLinBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
