/*
 * Renders a judge's discipline controls for one player and turns each tap into a game action
 * passed to onAction. The count shown comes from the player snapshot, so it changes only when the
 * caller supplies a new snapshot.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.VelviLinSecondaryButton
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaProtocolRules

@Composable
internal fun JudgeDisciplineExtras(
    player: SportsMafiaPlayerSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Small technical fouls can go down or up, sent as deltas of -1 and 1; a null count shows
        // as 0.
        JudgeCounter(
            title = "Малый ТФ",
            value = player.smallTechnicalFouls ?: 0,
            onMinus = { onAction(action(SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, player.id, -1)) },
            onPlus = { onAction(action(SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, player.id, 1)) },
        )
        // Big technical fouls can only be added here, and the test tag is keyed by seat number.
        VelviLinSecondaryButton(
            text = "Большой ТФ +",
            onClick = { onAction(action(SportsMafiaGameActionKind.AdjustBigTechnicalFoul, player.id, 1)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(AndroidUiTags.bigTechnicalFoul(player.seatNumber)),
        )
        // A null foul count is treated as 0, and the compensation button is left out entirely
        // unless the rules allow it for that count.
        if (SportsMafiaProtocolRules.canAddCompensatedSpeechTime(player.fouls ?: 0)) {
            VelviLinSecondaryButton(
                text = "Компенсация +30 сек",
                onClick = { onAction(action(SportsMafiaGameActionKind.AddCompensatedSpeech, player.id)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AndroidUiTags.compensatedSpeech(player.seatNumber)),
            )
        }
    }
}
