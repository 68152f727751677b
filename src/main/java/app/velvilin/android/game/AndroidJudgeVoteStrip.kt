/*
 * Draws one player's row on the judge's voting screen: a seat badge that triggers a replace
 * callback, a strip of vote-count buttons numbered 1 up to the alive count, and an optional voters
 * button. The caller owns the current pick and learns of changes only through onPick, so the strip
 * holds no state and redraws from whatever selected value comes back.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.shared.SportsMafiaPlayerSnapshot

/**
 * A selected value of 0 means no count is picked, because no button is numbered 0. A null onVoters
 * drops the trailing button.
 */
@Composable
fun AndroidJudgeVoteStrip(
    player: SportsMafiaPlayerSnapshot,
    selected: Int,
    alive: Int,
    maxSelectable: Int,
    onPick: (Int) -> Unit,
    onReplace: () -> Unit = {},
    onVoters: (() -> Unit)? = null
) {
    // Test tags carry the seat number, so UI tests can find each player's row and its buttons
    // separately.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .testTag("judge.voting.row.${player.seatNumber}"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(52.dp)
                .height(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(androidx.compose.ui.graphics.Color(0xFF18233B))
                .clickable(onClick = onReplace)
                .testTag("judge.voting.replace.${player.seatNumber}"),
            contentAlignment = Alignment.Center
        ) {
            Text("№${player.seatNumber}", color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Each count box takes an equal share of the width left after the seat badge and voters
        // button. If alive is 0 or less, the range is empty and no buttons are drawn.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            (1..alive).forEach { num ->
                val active = selected == num
                // Example: with alive 7, maxSelectable 4 and selected 3, buttons 1 to 7 appear.
                // Buttons 1 to 4 can be tapped, 5 to 7 are dimmed and disabled, and 3 is filled
                // blue. Tapping 3 sends 0 and tapping 2 sends 2.
                val allowed = num <= maxSelectable
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (active) app.velvilin.android.ui.velviLinBlue
                            else androidx.compose.ui.graphics.Color.White.copy(alpha = if (allowed) 0.065f else 0.025f)
                        )
                        .border(
                            1.dp,
                            androidx.compose.ui.graphics.Color.White.copy(alpha = if (active) 0f else 0.08f),
                            RoundedCornerShape(10.dp)
                        )
                        // Tapping the already selected count clears the pick
                        .clickable(enabled = allowed) { onPick(if (active) 0 else num) }
                        .testTag("judge.voting.count.${player.seatNumber}.$num")
                        .semantics(mergeDescendants = false) {
                            // The three states are checked in order, so a selected count above
                            // maxSelectable still reads as selected.
                            stateDescription = when {
                                active -> "Выбрано"
                                allowed -> "Доступно"
                                else -> "Недоступно"
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Text alpha follows the same three states. The label 10 gets a smaller font
                    // so its two digits fit.
                    Text(
                        text = num.toString(),
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = if (active) 1f else if (allowed) 0.88f else 0.24f),
                        fontSize = if (num == 10) 13.sp else 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The voters button receives the seat number and the callback itself.
        onVoters?.let { AndroidJudgeVotersButton(player.seatNumber, it) }
    }
}
