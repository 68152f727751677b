/*
 * Draws the judge's card for one player of a sports mafia game and turns taps into
 * SportsMafiaGameAction values handed to the caller's onAction. JudgePlayerCard shows the player's
 * identity and stat pills, then picks controls by the snapshot's current phase. Role assignment
 * gets only assignment controls; any other phase except Result gets discipline controls plus
 * PlayerPhaseActions. No state is kept here: every label and count is read from the game and
 * player snapshots on each recomposition, so a tap only shows its effect once a new snapshot
 * arrives.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.velviLinGreen
import app.velvilin.android.ui.velviLinMuted
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun JudgePlayerCard(game: SportsMafiaGameSnapshot, player: SportsMafiaPlayerSnapshot, onAction: (SportsMafiaGameAction) -> Unit, modifier: Modifier = Modifier) {
    // Whether the player is alive decides the dimmed background, the status pill and whether any
    // controls appear, so an eliminated player's card is read-only.
    val alive = player.isAlive
    Card(
        modifier = modifier.fillMaxWidth().testTag(AndroidUiTags.playerCard(player.seatNumber)),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (alive) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PlayerIdentity(player, roleIsVisible(game, player.seatNumber))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null foul count is shown as 0.
                StatPill("Фолы", player.fouls ?: 0)
                StatPill("ТФ", player.technicalFouls ?: 0)
                // Passing null as the value makes StatPill print the title alone.
                StatPill(title = if (alive) "В игре" else "Выбыл", null, color = if (alive) velviLinGreen else velviLinMuted)
            }
            // In the Result phase neither branch runs, so the card shows only identity and pills.
            if (alive && game.currentPhase == SportsMafiaPhase.RoleAssignment) {
                JudgeRoleAssignmentActions(game, player, onAction)
            } else if (alive && game.currentPhase != SportsMafiaPhase.Result) {
                // Each lambda is remembered with onAction and player as keys, so it is rebuilt
                // when either changes. The deltas -1 and +1 are sent as they are, and nothing here
                // limits the range.
                JudgeCounter("Дисциплина", player.fouls ?: 0, remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, -1)) } }, remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, 1)) } })
                // Technical fouls can only be raised here, by 1 per tap.
                OutlinedButton(remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.AdjustTechnicalFoul, player.id, 1)) } }, modifier = Modifier.fillMaxWidth()) { Text("ТФ") }
                JudgeDisciplineExtras(player, onAction)
                PlayerPhaseActions(game, player, onAction)
            }
        }
    }
}

@Composable private fun PlayerIdentity(player: SportsMafiaPlayerSnapshot, roleVisible: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The badge is tinted from the player's role even when the role text below is hidden.
        Box(Modifier.clip(CircleShape).background(roleColor(player.role).copy(alpha = 0.18f)).padding(horizontal = 13.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
            Text(player.seatNumber.toString(), color = roleColor(player.role), fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(player.name, style = MaterialTheme.typography.titleMedium)
            Text(if (roleVisible) roleTitle(player.role) else "Роль скрыта", color = if (roleVisible) roleColor(player.role) else velviLinMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * With a value, the title and value are joined by a space: ("Фолы", 2) prints "Фолы 2".
 */
@Composable private fun StatPill(title: String, value: Int?, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text(if (value == null) title else "$title $value", color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable fun PlayerPhaseActions(game: SportsMafiaGameSnapshot, player: SportsMafiaPlayerSnapshot, onAction: (SportsMafiaGameAction) -> Unit) {
    when (game.currentPhase) {
        SportsMafiaPhase.Night -> JudgeNightPlayerActions(game, player, onAction)
        SportsMafiaPhase.DayDiscussion -> {
            // Only the label reflects the player's current status. The same action is sent
            // whichever label is shown.
            SecondaryAction(if (game.selectedSpeakerId == player.id) "Сейчас говорит" else "Выбрать говорящего", onClick = remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.SetSpeaker, player.id)) } })
            SecondaryAction(if (game.nominees.contains(player.id)) "Снять кандидатуру" else "Выставить", onClick = remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.ToggleNominee, player.id)) } })
        }
        // The vote counter appears only while allOutVoteNomineeIds is null or empty.
        SportsMafiaPhase.Voting -> if (game.allOutVoteNomineeIds.isNullOrEmpty()) {
            // A player with no entry in votingVotesByPlayerId counts as 0 votes.
            val current = game.votingVotesByPlayerId?.get(player.id) ?: 0
            // The absolute new count is sent, not a delta. With current 3, minus sends 2 and plus
            // sends 4. current is a remember key so the lambdas never send a stale count.
            JudgeCounter("Голоса", current, remember(onAction, player, current) { { onAction(action(SportsMafiaGameActionKind.SetVoteCount, player.id, current - 1)) } }, remember(onAction, player, current) { { onAction(action(SportsMafiaGameActionKind.SetVoteCount, player.id, current + 1)) } })
        }
        // The button needs four things: the best-move player is the final speaker, the final
        // speech timer has started, speechDuration is exactly 20.0, and this card is not the final
        // speaker's.
        SportsMafiaPhase.ProtocolPhase -> if (game.bestMovePlayerId == game.finalSpeechPlayerId && game.isFinalSpeechTimerStarted == true && game.speechDuration == 20.0 && player.id != game.finalSpeechPlayerId) {
            // Only the seat number is sent as the value, with no player id.
            SecondaryAction("Добавить №${player.seatNumber} в лучший ход", onClick = remember(onAction, player) { { onAction(action(SportsMafiaGameActionKind.AppendBestMoveSeat, value = player.seatNumber)) } })
        }
        else -> Unit
    }
}
