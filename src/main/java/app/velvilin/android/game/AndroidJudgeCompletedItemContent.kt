/*
 * Renders one lazy-list item of a completed game as a horizontal row of player result cards. Each
 * card is built from that player's point breakdown. Tapping a card writes a Points or Player
 * editor request into the shared editor state, which other code reads to open the matching editor.
 * The class is passed to a lazy list as an item-content lambda, so index selects which player
 * group is drawn.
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

/**
 * items holds the players already grouped into rows. isWide decides whether a lone player in a row
 * gets padding.
 */
class AndroidJudgeCompletedItemContent(
    private val items: List<List<SportsMafiaPlayerSnapshot>>,
    private val isWide: Boolean,
    private val game: SportsMafiaGameSnapshot,
    private val editor: MutableState<AndroidJudgeResultEditor?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            modifier =
                Modifier
                    .widthIn(max = 920.dp)
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A player with no breakdown from the reducer still gets a card, shown with all four
            // values set to 0.0.
            row.forEach { player ->
                val breakdown =
                    SportsMafiaCompletedGameReducer.pointBreakdown(game, player.id)
                        ?: SportsMafiaProtocolPointBreakdown(0.0, 0.0, 0.0, 0.0)
                // Each card gets weight 1f, so the cards in a row split its width evenly, up to
                // the 920.dp cap.
                AndroidJudgeResultPlayerRow(
                    modifier = Modifier.weight(1f),
                    game = game,
                    player = player,
                    breakdown = breakdown,
                    onPoints = { positive ->
                        editor.value = AndroidJudgeResultEditor.Points(player.id, positive)
                    },
                    onPlayer = { editor.value = AndroidJudgeResultEditor.Player(player.id) },
                )
            }
            // In a wide layout a single-player row gets an empty slot of equal weight, so the card
            // does not stretch across the whole row.
            if (isWide && row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
