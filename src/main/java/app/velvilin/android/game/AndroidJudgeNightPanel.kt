/*
 * Renders the judge's night controls for a sports mafia game as seat-number grids: one for the
 * mafia kill with a miss option, one for the Don check and one for the sheriff check, plus a
 * button that finishes the night. The panel holds no state of its own. Every grid tap, the miss
 * button and the finish button each turn into a SportsMafiaGameAction passed to onAction.
 * NightDonSection and NightSheriffSection wrap the shared NightSection grid and add
 * tap-again-to-clear, while the mafia section offers the miss toggle instead. On wide tablets the
 * Don and sheriff grids sit side by side.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaRules

@Composable
fun AndroidJudgeNightPanel(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
    wideTablet: Boolean = false,
) {
    // The first argument is always true. The other two say whether a kill target is chosen and
    // whether the miss flag is set, and a null flag counts as not missed. When the result is
    // false, the finish button is dimmed to 0.35 alpha and its click is disabled, not just faded.
    val canFinish = SportsMafiaRules.canFinishNight(
        true,
        game.nightKillTargetId != null,
        game.nightMafiaMissed == true,
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (wideTablet) 8.dp else 10.dp),
    ) {
        // The mafia grid lists only living players, because allowsMiss is true. It passes no tag
        // function, so its seat buttons get no test tags. Tapping a seat always sends
        // SetNightKillTarget with that player's id. Unlike the Don and sheriff grids, tapping the
        // same seat again does not clear it.
        NightSection(
            title = "Мафия",
            selectedId = game.nightKillTargetId,
            game = game,
            allowsMiss = true,
            missed = game.nightMafiaMissed == true,
            onSelect = { onAction(action(SportsMafiaGameActionKind.SetNightKillTarget, it)) },
            onMiss = { onAction(action(SportsMafiaGameActionKind.SetNightMafiaMissed)) },
        )
        // On wide tablets the Don and sheriff grids share one row, each in an equal-weight box so
        // each takes half the width. Otherwise they stack below the mafia grid.
        if (wideTablet) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { NightDonSection(game, onAction) }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { NightSheriffSection(game, onAction) }
            }
        } else {
            NightDonSection(game, onAction)
            NightSheriffSection(game, onAction)
        }

        Text(
            "Завершить ночь",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(velviLinBlue.copy(alpha = if (canFinish) 0.92f else 0.35f))
                .clickable(enabled = canFinish) { onAction(action(SportsMafiaGameActionKind.FinishNight)) }
                .padding(12.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun NightDonSection(game: SportsMafiaGameSnapshot, onAction: (SportsMafiaGameAction) -> Unit) {
    NightSection(
        title = "Дон",
        selectedId = game.nightDonCheckTargetId,
        game = game,
        allowsMiss = false,
        missed = false,
        onSelect = {
            // Tapping the already selected player clears the check target.
            val selected = game.nightDonCheckTargetId == it
            onAction(
                action(
                    if (selected) SportsMafiaGameActionKind.ClearNightDonCheckTarget else SportsMafiaGameActionKind.SetNightDonCheckTarget,
                    if (selected) null else it,
                ),
            )
        },
        tag = AndroidUiTags::nightDon,
    )
}

@Composable
private fun NightSheriffSection(game: SportsMafiaGameSnapshot, onAction: (SportsMafiaGameAction) -> Unit) {
    // Mirrors the Don section for the sheriff check target. Tapping the current target sends the
    // clear kind with a null id, and any other seat sends the set kind with that seat's id.
    NightSection(
        title = "Шериф",
        selectedId = game.nightSheriffCheckTargetId,
        game = game,
        allowsMiss = false,
        missed = false,
        onSelect = {
            val selected = game.nightSheriffCheckTargetId == it
            onAction(
                action(
                    if (selected) SportsMafiaGameActionKind.ClearNightSheriffCheckTarget else SportsMafiaGameActionKind.SetNightSheriffCheckTarget,
                    if (selected) null else it,
                ),
            )
        },
        tag = AndroidUiTags::nightSheriff,
    )
}

/**
 * Draws one titled grid of seat buttons. allowsMiss also decides who is listed: with it, dead
 * players are filtered out, and without it every player appears, dead or alive. selectedId is
 * highlighted unless missed is true.
 */
@Composable
private fun NightSection(
    title: String,
    selectedId: String?,
    game: SportsMafiaGameSnapshot,
    allowsMiss: Boolean,
    missed: Boolean,
    onSelect: (String) -> Unit,
    onMiss: () -> Unit = {},
    tag: (Int) -> String = { "" },
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Players are ordered by seat and split into rows of five. Each button has weight 1, so a
        // short last row stretches to fill the width. For example, seven players give a row of
        // five and then a row of two half-width buttons.
        game.players
            .filter { !allowsMiss || it.isAlive }
            .sortedBy { it.seatNumber }
            .chunked(5)
            .forEach { rowPlayers ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowPlayers.forEach { player ->
                        val selected = selectedId == player.id && !missed
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(28.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(if (selected) velviLinBlue else Color.White.copy(alpha = 0.12f))
                                .let { if (tag(player.seatNumber).isBlank()) it else it.testTag(tag(player.seatNumber)) }
                                .clickable { onSelect(player.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                player.seatNumber.toString(),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        // The miss button is highlighted while missed is true. Each tap calls onMiss, which for
        // the mafia sends SetNightMafiaMissed with only the action kind.
        if (allowsMiss) {
            Text(
                "Промах",
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (missed) velviLinBlue else Color.White.copy(alpha = 0.12f))
                    .clickable { onMiss() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
            )
        }
    }
}
