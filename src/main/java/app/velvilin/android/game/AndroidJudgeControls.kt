/*
 * Draws the judge's control panel for a sports mafia game. It picks buttons from the snapshot's
 * current phase, and each button hands a SportsMafiaGameAction built by action() to the onAction
 * callback. The panel keeps no state of its own. Every label, branch and counter value is read
 * from the snapshot passed in, so the panel only changes when the caller recomposes it with a new
 * snapshot. Nullable snapshot fields are treated as empty, not started, or zero.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import app.velvilin.android.ui.VelviLinPrimaryButton
import app.velvilin.android.ui.VelviLinSecondaryButton
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

@Composable
fun JudgeActionPanel(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Result phase shows only text and sends nothing. Any phase not listed falls through
        // to a generic AdvancePhase button.
        when (game.currentPhase) {
            SportsMafiaPhase.DayDiscussion -> PrimaryAction("Завершить дневные речи") {
                onAction(action(SportsMafiaGameActionKind.FinishDayDiscussion))
            }
            SportsMafiaPhase.Voting -> VotingActions(game, onAction)
            // Night shows two independent buttons. Sending SetNightMafiaMissed does not by itself
            // send FinishNight; the judge has to press both.
            SportsMafiaPhase.Night -> {
                SecondaryAction("Мафия промахнулась") {
                    onAction(action(SportsMafiaGameActionKind.SetNightMafiaMissed))
                }
                PrimaryAction("Завершить ночь") { onAction(action(SportsMafiaGameActionKind.FinishNight)) }
            }
            SportsMafiaPhase.ProtocolPhase -> ProtocolActions(game, onAction)
            SportsMafiaPhase.RoleAssignment -> PrimaryAction("Завершить раздачу ролей") {
                onAction(action(SportsMafiaGameActionKind.FinishRoleAssignment))
            }
            SportsMafiaPhase.Result -> Text("Игра завершена", color = Color.White.copy(alpha = 0.7f))
            else -> PrimaryAction("Следующая фаза") { onAction(action(SportsMafiaGameActionKind.AdvancePhase)) }
        }
    }
}

@Composable
private fun VotingActions(game: SportsMafiaGameSnapshot, onAction: (SportsMafiaGameAction) -> Unit) {
    PrimaryAction("Подтвердить голосование") {
        onAction(action(SportsMafiaGameActionKind.ConfirmVoting))
    }
    // isNullOrEmpty means both a null list and an empty list hide this button.
    if (!game.splitSpeechNomineeIds.isNullOrEmpty()) {
        SecondaryAction("Следующая попильная речь") {
            onAction(action(SportsMafiaGameActionKind.AdvanceSplitSpeech))
        }
    }
    // Both lambdas work from the count captured at this composition, with null read as 0. For
    // example, a count of 3 sends 2 for minus and 4 for plus, and a null count sends 1 for plus.
    // This code sets no upper bound.
    if (!game.allOutVoteNomineeIds.isNullOrEmpty()) {
        JudgeCounter(
            title = "За подъём стола",
            value = game.allOutVoteCount ?: 0,
            onMinus = {
                onAction(
                    action(
                        SportsMafiaGameActionKind.SetAllOutVoteCount,
                        value = (game.allOutVoteCount ?: 0) - 1,
                    ),
                )
            },
            onPlus = {
                onAction(
                    action(
                        SportsMafiaGameActionKind.SetAllOutVoteCount,
                        value = (game.allOutVoteCount ?: 0) + 1,
                    ),
                )
            },
        )
    }
}

@Composable
private fun ProtocolActions(game: SportsMafiaGameSnapshot, onAction: (SportsMafiaGameAction) -> Unit) {
    // If there is no final-speech player, this phase renders no buttons at all.
    val finalSpeechPlayerId = game.finalSpeechPlayerId ?: return
    // The branches are tested in order, so the first match wins. If the timer has not started and
    // the best-move player is the final speaker, the best-move timer button shows even when
    // speechDuration is 20.0. The 20.0 branch is an exact Double comparison and does not depend on
    // whether the timer has started.
    when {
        game.isFinalSpeechTimerStarted != true && game.bestMovePlayerId == finalSpeechPlayerId -> {
            PrimaryAction("Начать 20 секунд на лучший ход") {
                onAction(action(SportsMafiaGameActionKind.StartBestMoveTimer, finalSpeechPlayerId))
            }
        }
        game.speechDuration == 20.0 -> {
            SecondaryAction("Удалить последнюю цифру") {
                onAction(action(SportsMafiaGameActionKind.RemoveLastBestMoveSeat))
            }
            SecondaryAction("Очистить лучший ход") {
                onAction(action(SportsMafiaGameActionKind.ClearBestMoveSeats))
            }
            PrimaryAction("Подтвердить и начать минуту") {
                onAction(action(SportsMafiaGameActionKind.StartLeavingMinuteTimer, finalSpeechPlayerId))
            }
        }
        // This branch is reached only when the timer is not started and the best-move check above
        // did not match.
        game.isFinalSpeechTimerStarted != true -> PrimaryAction("Начать последнюю речь") {
            onAction(action(SportsMafiaGameActionKind.StartFinalSpeechProtocolTimer, finalSpeechPlayerId))
        }
        else -> PrimaryAction("Завершить последнюю речь") {
            onAction(action(SportsMafiaGameActionKind.FinishFinalSpeech))
        }
    }
}

/**
 * The label takes weight 1 and each button takes 0.55, so the label gets about half the row width.
 */
@Composable
fun JudgeCounter(title: String, value: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$title: $value", modifier = Modifier.weight(1f), color = Color.White)
        VelviLinSecondaryButton(
            "−",
            onMinus,
            Modifier
                .weight(0.55f)
                .semantics {
                    contentDescription = "Убрать один $title"
                    stateDescription = value.toString()
                },
            value > 0,
        )
        VelviLinSecondaryButton("+", onPlus, Modifier.weight(0.55f))
    }
}

@Composable
fun PrimaryAction(title: String, onClick: () -> Unit) = VelviLinPrimaryButton(title, onClick)

/**
 * onClick comes last so callers can pass it as a trailing lambda while leaving the modifier at its
 * default.
 */
@Composable
fun SecondaryAction(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = VelviLinSecondaryButton(text, onClick, modifier)

/**
 * Both optional fields default to null, so each call passes only what its action kind uses.
 */
fun action(
    action: SportsMafiaGameActionKind,
    targetPlayerId: String? = null,
    value: Int? = null,
) = SportsMafiaGameAction(kind = action, playerId = targetPlayerId, value = value)
