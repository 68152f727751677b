/*
 * Draws one row of the judge's list of completed-game results, where each row is a ready-made
 * group of players. Each player in the row gets an equal share of the row's width and shows a
 * point breakdown taken from the game snapshot. Tapping the team or the points only writes a
 * selection into the shared editor state. The row does nothing else in response.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.velvilin.shared.SportsMafiaCompletedGameReducer
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaProtocolPointBreakdown

private class JudgeCompletedGameRowContent(
    private val items: List<List<SportsMafiaPlayerSnapshot>>,
    private val isWide: Boolean,
    private val game: SportsMafiaGameSnapshot,
    private val editor: MutableState<AndroidJudgeResultEditor?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must be valid for items, and each entry is one group of players for a single
        // row.
        val row = items[index]
        Row(
            modifier =
                Modifier
                    .widthIn(max = 920.dp)
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A player with no breakdown from the reducer gets an all-zero breakdown, so the row
            // still renders.
            row.forEach { player ->
                val breakdown = SportsMafiaCompletedGameReducer.pointBreakdown(game, player.id) ?: SportsMafiaProtocolPointBreakdown(0.0, 0.0, 0.0, 0.0)
                // Each player has weight 1f, so n players split the width equally. For example,
                // two players in a 920dp row each get (920 − 12) / 2 = 454dp.
                AndroidJudgeResultPlayerRow(
                    game = game,
                    player = player,
                    breakdown = breakdown,
                    onToggleTeam = { ->
                        editor.value = AndroidJudgeResultEditor.Player(player.id)
                    },
                    onTogglePoints = { positive ->
                        editor.value = AndroidJudgeResultEditor.Points(player.id, positive)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // A lone player in a wide row keeps half the width.
            if (isWide && row.size == 1) {
                // The spacer's weight of 1f matches the player's weight, so each takes half the
                // width left after the 12dp gap.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
