/*
 * Draws one seat per player around the judge's table in seat-number order, each centred on the
 * point the arena layout gives for that seat. Each seat is marked as speaking, selected, or
 * showing its role. A tap on a seat reports the selection and, in the protocol phase with
 * 20-second speeches while the best move is open, also sends a best-move append. The foul control
 * sends an AdjustFoul action for that player.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
internal fun AndroidJudgePlayerRing(
    game: SportsMafiaGameSnapshot,
    selected: SportsMafiaPlayerSnapshot?,
    rolesVisible: Boolean,
    layout: AndroidJudgeArenaLayout,
    onSelectPlayer: (String) -> Unit,
    onAction: (SportsMafiaGameAction) -> Unit
) {
    // When nobody is speaking this is null, so no seat is marked as speaking.
    val speaking = AndroidJudgeSpeech.current(game)?.id
    game.players.sortedBy { it.seatNumber }.forEach { player ->
        val position = layout.position(player.seatNumber)
        // Keying on both game and player id keeps each seat's state with its player, and resets it
        // when a different game is shown.
        key(game.id, player.id) {
            AndroidJudgeSeat(
                player = player,
                speaking = player.id == speaking,
                selected = player.id == selected?.id,
                roleVisible = rolesVisible && roleIsVisible(game, player.seatNumber),
                scale = layout.scale,
                onSelect = {
                    onSelectPlayer(player.id)
                    // During the protocol phase with a 20s speech, while the best-move player is the final
                    // speaker and that speaker's timer has started, tapping a seat adds it to the best move.
                    if (game.currentPhase == SportsMafiaPhase.ProtocolPhase &&
                        game.bestMovePlayerId == game.finalSpeechPlayerId &&
                        game.isFinalSpeechTimerStarted == true &&
                        game.speechDuration == 20.0 &&
                        player.id != game.finalSpeechPlayerId
                    ) {
                        // The player who gives the final speech is excluded, and the seat number,
                        // not the player id, is sent.
                        onAction(action(SportsMafiaGameActionKind.AppendBestMoveSeat, value = player.seatNumber))
                    }
                },
                onAddFoul = { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, 1)) },
                modifier = Modifier
                    .offset(x = Dp(position.x - layout.seatWidth / 2f), y = Dp(position.y - layout.seatHeight / 2f))
                    .width(Dp(layout.seatWidth))
                    .height(Dp(layout.seatHeight)),
                tabletSide = layout.wideTablet && (player.seatNumber < 5 || player.seatNumber >= 7),
                mirror = player.seatNumber >= 7
            )
        }
    }
}
