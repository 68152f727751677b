/*
 * Draws the judge's voting screen for one game snapshot and turns every judge choice into a
 * SportsMafiaGameAction passed to onAction, so the composable holds no game data of its own. The
 * snapshot picks one of three layouts. An all-out vote appears when allOutVoteNomineeIds is
 * non-empty. Candidate speeches with the timer appear when splitSpeechNomineeIds is non-empty.
 * Otherwise it shows the nominee list with per-player vote counters and a confirm footer. On top
 * of these, local state opens the voters panel, and an AndroidJudgeVotingNomineeEditor carries the
 * replace, add-nominee and reset-confirmation steps through updateNominees, confirm and cancel.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaRules
import app.velvilin.shared.SportsMafiaVotingReducer

@Composable
fun AndroidJudgeVotingOverlay(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
    timerSeconds: Int = 0,
    paused: Boolean = false,
    onPause: () -> Unit = {},
    onResetTimer: () -> Unit = {},
    timerState: AndroidJudgeTimerState? = null,
    onClose: () -> Unit = {},
    previousPhaseTitle: String? = null,
    onReturnPhase: () -> Unit = {},
) {
    // Holds the nominee whose voters panel is open. It is keyed on game id and day number, so a
    // new game or day closes it, while other snapshot changes during the day leave it open.
    var votersForPlayerId by remember(game.id, game.gameDayNumber) { mutableStateOf<String?>(null) }
    val allOutVoteNomineeIds = game.allOutVoteNomineeIds.orEmpty()
    val splitSpeechNomineeIds = game.splitSpeechNomineeIds.orEmpty()
    // A missing and an empty revote list both become null, so every later "revoteNomineeIds !=
    // null" check reads as "a revote is running".
    val revoteNomineeIds = game.revoteNomineeIds?.takeIf { it.isNotEmpty() }
    val activeNomineeIds = SportsMafiaVotingReducer.activeNomineeIds(game)
    val playersById = game.players.associateBy { it.id }
    // Ids with no matching player are dropped, so this list can be shorter than activeNomineeIds;
    // the replace and add flows below still work on the id list.
    val activeNominees = activeNomineeIds.mapNotNull { playersById[it] }
    val aliveCount = game.players.count { it.isAlive }
    // Only votes on currently active nominees count; entries for other players in
    // votingVotesByPlayerId are ignored. For example, 3 and 2 votes on two nominees give
    // totalVotes 5.
    val totalVotes = activeNominees.sumOf { game.votingVotesByPlayerId?.get(it.id) ?: 0 }
    val remainingVotes = SportsMafiaRules.remainingVotes(alivePlayerCount = aliveCount, usedVotesThroughNominee = totalVotes)
    // Confirming is allowed with nobody nominated, or once at least one vote sits on the active
    // nominees; active nominees with all zero votes block it.
    val canConfirm = activeNominees.isEmpty() || totalVotes > 0
    // Keyed on the whole snapshot, so any new snapshot builds a fresh editor and drops its open
    // replace, add or pending state.
    val nomineeEditor = remember(game) { AndroidJudgeVotingNomineeEditor(game, onAction) }

    Box(modifier = Modifier.fillMaxSize()) {
        // When both lists are set, the all-out layout takes precedence over split speeches.
        if (allOutVoteNomineeIds.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.58f))
                    .statusBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AndroidJudgeVotingFoulRoster(game.players)
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AndroidJudgeAllOutVote(game, onAction)
                }
            }
            // Placed after the Column inside the Box, so it is drawn above the dimmed overlay in
            // the top end corner.
            TextButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .testTag("judge.voting.close"),
            ) {
                Text("×", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF050919))
                    .statusBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = if (splitSpeechNomineeIds.isNotEmpty()) Arrangement.Center else Arrangement.spacedBy(5.dp),
            ) {
                if (splitSpeechNomineeIds.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("РЕЧИ КАНДИДАТОВ", modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    TextButton(onClick = onClose, modifier = Modifier.testTag("judge.voting.close")) {
                        Text("×", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    }
                }
                AndroidJudgeVotingFoulRoster(game.players)
                // The timer values and callbacks are forwarded unchanged; this composable does not
                // read them itself.
                AndroidJudgeSplitSpeech(
                    game,
                    timerSeconds,
                    paused,
                    onAction,
                    onPause,
                    onResetTimer,
                    timerState,
                )
                } else {
                    AndroidJudgePhaseReturn(previousPhaseTitle, phaseTitle(game.currentPhase), onReturnPhase)
                    // The first argument tells the header that a revote is running. The last
                    // callback only opens the nominee picker further down, and no action is sent
                    // yet.
                    AndroidJudgeVotingHeader(revoteNomineeIds != null, remainingVotes, aliveCount, onClose, { nomineeEditor.addingNominees = true })
                    AndroidJudgeVotingFoulRoster(game.players)
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        if (activeNominees.isEmpty()) Text("Нет выставленных", color = Color.White.copy(alpha = 0.62f), modifier = Modifier.padding(8.dp))
                        activeNominees.forEach { nominee ->
                            val votes = game.votingVotesByPlayerId?.get(nominee.id) ?: 0
                            // The test tag uses the seat number, and the state description exposes
                            // the current count to accessibility services.
                            Box(modifier = Modifier.fillMaxWidth().testTag("judge.voting.nominee.${nominee.seatNumber}").semantics { stateDescription = "Голосов: $votes" }) {
                                AndroidJudgeVoteStrip(
                                player = nominee,
                                selected = votes,
                                alive = aliveCount,
                                maxSelectable = minOf(votes + remainingVotes, aliveCount),
                                onPick = { onAction(action(SportsMafiaGameActionKind.SetVoteCount, nominee.id, it)) },
                                onReplace = { nomineeEditor.replacing = nominee.id },
                                onVoters = { votersForPlayerId = nominee.id },
                            )
                            }
                        }
                    }
                    AndroidJudgeVotingFooter(
                        canConfirm,
                        { onAction(action(SportsMafiaGameActionKind.ConfirmVoting)) },
                    )
                }
            }
        }

        // onShowPlayer switches to another player's voters without closing the panel; only
        // onDismiss clears it.
        votersForPlayerId?.let { playerId ->
            AndroidJudgeVotingVoters(
                game = game,
                playerId = playerId,
                onAction = onAction,
                onDismiss = { votersForPlayerId = null },
                onShowPlayer = { votersForPlayerId = it },
            )
        }

        // Opened by a strip's replace tap with the id being replaced. Outside a revote any alive
        // player not yet nominated qualifies, and the replaced player always stays offered, so
        // choosing it keeps the list as it was.
        nomineeEditor.replacing?.let { playerId ->
            val nomineeIds = game.nominees.toSet()
            // In a revote only earlier nominees that are not active anymore can take the place.
            val allowedPlayers = game.players
                .filter { it.isAlive && (it.id == playerId || if (revoteNomineeIds == null) it.id !in nomineeIds else (it.id in nomineeIds && it.id !in activeNomineeIds)) }
                .sortedBy { it.seatNumber }
            // Tapping the dimmed backdrop closes the dialog without any change.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.74f)).clickable { nomineeEditor.replacing = null },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(28.dp))
                        .background(Color(0xFF0F152B)).padding(18.dp).clickable(enabled = false) {},
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("ЗАМЕНИТЬ ИГРОКА", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text("Замена сбросит незавершённые голоса.", color = Color.White.copy(alpha = 0.44f), fontSize = 12.sp)
                    // Players are laid out in rows of five, each cell taking weight 1f, so a
                    // shorter last row gets wider cells.
                    allowedPlayers.chunked(5).forEach { rowPlayers ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            rowPlayers.forEach { candidate ->
                                Text(
                                    text = "№${candidate.seatNumber}",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(velviLinBlue.copy(alpha = 0.7f)).clickable {
                                        // Swaps the id in place, so the replacement takes the old
                                        // nominee's position; the other active ids keep their
                                        // order.
                                        nomineeEditor.updateNominees(activeNomineeIds.map { id -> if (id == playerId) candidate.id else id })
                                        nomineeEditor.replacing = null
                                    }.padding(10.dp),
                                )
                            }
                        }
                    }
                    Text("Отмена", color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.07f)).clickable { nomineeEditor.replacing = null }.padding(14.dp))
                }
            }
        }
    }

    if (nomineeEditor.addingNominees) {
        // Outside a revote the picker offers alive players not yet nominated; in a revote it
        // offers every earlier nominee, alive or not.
        val candidateIds = if (revoteNomineeIds == null) game.players.filter { it.isAlive && it.id !in game.nominees }.map { it.id } else game.nominees
        val initialSelection = if (revoteNomineeIds == null) emptyList() else activeNomineeIds
        AndroidJudgeVotingNomineePicker(game, candidateIds, initialSelection, revoteNomineeIds != null, { nomineeEditor.addingNominees = false }) {
            nomineeEditor.addingNominees = false
            // A normal round appends the picked ids after the current active nominees. A revote
            // takes the picked list as the complete new set, which is why its picker starts with
            // the active ids already selected.
            nomineeEditor.updateNominees(if (revoteNomineeIds == null) activeNomineeIds + it else it)
        }
    }

    // The reset dialog shows only while the editor's pendingNominees is non-null, and its two
    // buttons call the editor's own confirm and cancel.
    if (nomineeEditor.pendingNominees != null) {
        AndroidJudgeNomineeResetDialog(nomineeEditor::confirm, nomineeEditor::cancel)
    }
}
