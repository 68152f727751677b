/*
 * The table protocol the header opens in place of the player ring: one row per seat with the
 * player's name, role (while roles are shown), status, fouls, best-move seats and protocol note.
 * A tap on a row selects that player; the foul button sends AdjustFoul, as a long press on a seat
 * does.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.shared.SportsMafiaBestMoveRules
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * Draws one row per seat and keeps no state of its own apart from the scroll position. Selecting a
 * row goes out through onSelect, and foul changes go out through onAction.
 */
@Composable
internal fun AndroidJudgeProtocolTable(
    game: SportsMafiaGameSnapshot,
    selectedId: String?,
    rolesVisible: Boolean,
    onSelect: (String) -> Unit,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    // Maps each player id to the seats that player picked. A player with no entry gets no
    // best-move part in the row. An entry with an empty seat list shows "пас".
    val bestMoves = SportsMafiaBestMoveRules.entries(game)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xF50E121A), RoundedCornerShape(20.dp))
            .verticalScroll(rememberScrollState())
            .padding(10.dp)
            .testTag("judge_protocol_table"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Rows follow seat number, whatever order game.players holds.
        game.players.sortedBy { it.seatNumber }.forEach { player ->
            val fouls = listOfNotNull(
                "Ф ${player.fouls ?: 0}",
                player.smallTechnicalFouls?.takeIf { it > 0 }?.let { "МТФ $it" },
                player.bigTechnicalFouls?.takeIf { it > 0 }?.let { "БТФ $it" },
            ).joinToString(" · ")
            // Null parts drop out before joining. The role needs both rolesVisible and
            // roleIsVisible for this seat, and a blank note is skipped. For example, an eliminated
            // player with 1 foul, no best-move entry and no note reads "выбыл · Ф 1".
            val details = listOfNotNull(
                roleTitle(player.role).takeIf { rolesVisible && roleIsVisible(game, player.seatNumber) },
                "выбыл".takeIf { !player.isAlive },
                fouls,
                bestMoves[player.id]?.let { seats -> "ЛХ: ${seats.joinToString(" / ") { "№$it" }.ifEmpty { "пас" }}" },
                game.finalSpeechNotesByPlayerId?.get(player.id)?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // The highlight marks the selected player. clickable comes before padding, so the
            // padded area also reacts to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (player.id == selectedId) Color(0x3354D4C8) else Color.White.copy(alpha = 0.05f),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable { onSelect(player.id) }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("judge_protocol_row_${player.seatNumber}"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(player.seatNumber.toString(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Column(Modifier.weight(1f)) {
                    // Eliminated players keep their row but show the name at 0.48 alpha.
                    Text(player.name, color = Color.White.copy(alpha = if (player.isAlive) 1f else 0.48f), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(details, color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp)
                }
                // Each tap sends one AdjustFoul for this row's player with 1 as the amount, so two
                // taps mean two separate actions.
                TextButton(onClick = { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, 1)) }) {
                    Text("+Ф", color = Color.White)
                }
            }
        }
    }
}
