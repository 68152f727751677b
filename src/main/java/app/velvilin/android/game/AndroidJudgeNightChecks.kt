/*
 * Renders one player's night-phase judge buttons for the kill target, the don check and the
 * sheriff check. Each label is chosen by comparing the snapshot's matching night target id with
 * this player's id. Each click builds an action for this player and hands it to onAction. The
 * composable keeps no state of its own and reads only the game and player snapshots.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
internal fun JudgeNightPlayerActions(
  game: SportsMafiaGameSnapshot,
  player: SportsMafiaPlayerSnapshot,
  onAction: (SportsMafiaGameAction) -> Unit,
) {
  // The buttons are stacked 8 dp apart in the order kill, don check, sheriff check.
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The label switches when this player is already the night kill target.
    val killLabel = if (game.nightKillTargetId == player.id) {
      "\u0426\u0435\u043b\u044c \u0443\u0431\u0438\u0439\u0441\u0442\u0432\u0430"
    } else {
      "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0446\u0435\u043b\u044c\u044e \u0443\u0431\u0438\u0439\u0441\u0442\u0432\u0430"
    }
    // A click always sends SetNightKillTarget with this player's id, even when the player is
    // already the target, so this button never sends a clear action.
    SecondaryAction(
      text = killLabel,
      onClick = { onAction(action(action = SportsMafiaGameActionKind.SetNightKillTarget, targetPlayerId = player.id)) },
    )

    val donLabel = if (game.nightDonCheckTargetId == player.id) {
      "\u0421\u043d\u044f\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0434\u043e\u043d\u0430"
    } else {
      "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0434\u043e\u043d\u0430"
    }
    SecondaryAction(
      text = donLabel,
      modifier = Modifier.testTag(AndroidUiTags.nightDon(player.seatNumber)),
      onClick = {
        // The selection is re-read on click so the toggle follows the current snapshot.
        val donSelected = game.nightDonCheckTargetId == player.id
        onAction(
          action(
            action = if (donSelected) {
              // For example, if nightDonCheckTargetId equals player.id, the click sends
              // ClearNightDonCheckTarget with a null target; otherwise it sends
              // SetNightDonCheckTarget with player.id.
              SportsMafiaGameActionKind.ClearNightDonCheckTarget
            } else {
              SportsMafiaGameActionKind.SetNightDonCheckTarget
            },
            targetPlayerId = if (donSelected) null else player.id,
          ),
        )
      },
    )

    val sheriffLabel = if (game.nightSheriffCheckTargetId == player.id) {
      "\u0421\u043d\u044f\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0448\u0435\u0440\u0438\u0444\u0430"
    } else {
      "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0448\u0435\u0440\u0438\u0444\u0430"
    }
    // This button mirrors the don toggle but uses nightSheriffCheckTargetId and the sheriff action
    // kinds.
    SecondaryAction(
      text = sheriffLabel,
      modifier = Modifier.testTag(AndroidUiTags.nightSheriff(player.seatNumber)),
      onClick = {
        val sheriffSelected = game.nightSheriffCheckTargetId == player.id
        onAction(
          action(
            action = if (sheriffSelected) {
              SportsMafiaGameActionKind.ClearNightSheriffCheckTarget
            } else {
              SportsMafiaGameActionKind.SetNightSheriffCheckTarget
            },
            targetPlayerId = if (sheriffSelected) null else player.id,
          ),
        )
      },
    )
  }
}
