/*
 * The "who voted" panel for one nominee of the running vote. The judge ticks the living players
 * who voted for that nominee; saving sends SetVotingVotersForNominee, and the rules engine sets the
 * nominee's count to the number of voters. Seat chips of the other active nominees switch the
 * panel to them. The ticks stay local until saved.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaVotingReducer

/**
 * Full-screen overlay whose ticks live only in local state until Save sends them through onAction.
 * Switching nominees goes through onShowPlayer, and closing goes through onDismiss.
 */
@Composable
internal fun AndroidJudgeVotingVoters(
    game: SportsMafiaGameSnapshot,
    playerId: String,
    onAction: (SportsMafiaGameAction) -> Unit,
    onDismiss: () -> Unit,
    onShowPlayer: (String) -> Unit,
) {
    // An id that matches no player returns before anything is drawn, so not even the dimmed
    // backdrop appears.
    val nominee = game.players.firstOrNull { it.id == playerId } ?: return
    // Starts from the voters already saved for this nominee, and again for each nominee shown.
    val voters = remember(game.id, playerId) {
        // The list is a copy, so ticking never changes the game. It is rebuilt only when game.id
        // or playerId changes. A chip switch therefore drops unsaved ticks for the previous
        // nominee, while a new snapshot of the same game keeps the local ticks.
        mutableStateListOf<String>().apply { addAll(game.votingVotersByNomineeId?.get(playerId).orEmpty()) }
    }
    // Order follows activeNomineeIds with the shown nominee removed. Ids that match no player are
    // dropped, so a chip is never drawn without a seat.
    val otherNominees = SportsMafiaVotingReducer.activeNomineeIds(game)
        .filter { it != playerId }
        .mapNotNull { id -> game.players.firstOrNull { it.id == id } }
    // The dimmed backdrop fills the screen, and a tap on it dismisses without saving.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.74f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(28.dp))
                .background(Color(0xFF0F152B)).padding(18.dp).clickable(enabled = false) {}
                .testTag("judge.voters.${nominee.seatNumber}"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("ЗА №${nominee.seatNumber} ${nominee.name}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // Counts the local ticks, so the number changes before anything is saved.
            Text("Голосов: ${voters.size}", color = Color.White.copy(alpha = 0.44f), fontSize = 12.sp)
            // The chip row is hidden when this nominee is the only active one.
            if (otherNominees.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip tap asks the caller to show that nominee; this panel's ticks are not
                    // sent first.
                    otherNominees.forEach { other ->
                        Text(
                            "№${other.seatNumber}",
                            color = Color.White,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.07f))
                                .clickable { onShowPlayer(other.id) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            // Only living players can be ticked, in seat order and five per row. For example, 9
            // living players give rows of 5 and 4. Because every chip has weight 1, the chips in a
            // shorter last row are wider.
            game.players.filter { it.isAlive }.sortedBy { it.seatNumber }.chunked(5).forEach { rowPlayers ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    rowPlayers.forEach { voter ->
                        val checked = voter.id in voters
                        Text(
                            text = "№${voter.seatNumber}",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(if (checked) velviLinBlue else Color.White.copy(alpha = 0.07f))
                                .clickable { if (checked) voters.remove(voter.id) else voters.add(voter.id) }
                                .testTag("judge.voters.voter.${voter.seatNumber}").padding(10.dp),
                        )
                    }
                }
            }
            // Close dismisses without sending anything, and Clear only empties the local ticks.
            // Saving after Clear sends the nominee with no voters.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDismiss, content = closeVotersLambda)
                TextButton(onClick = { voters.clear() }, content = clearVotersLambda)
            }
            // The first id is the nominee, the rest are the voters.
            TextButton(
                onClick = {
                    onAction(SportsMafiaGameAction(SportsMafiaGameActionKind.SetVotingVotersForNominee, playerIds = listOf(playerId) + voters))
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().testTag("judge.voters.save"),
                content = saveAndReturnVotersLambda,
            )
        }
    }
}
