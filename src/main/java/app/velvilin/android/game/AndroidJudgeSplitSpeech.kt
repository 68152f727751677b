/*
 * Draws the judge's panel for the round of speeches among the split nominees, built entirely from
 * one game snapshot plus the timer values the caller passes in. Every game change leaves the panel
 * as a SportsMafiaGameAction through onAction: picking a speaker, stepping back, advancing, adding
 * compensated time and adjusting fouls. Pausing and resetting the timer use their own callbacks.
 * The only state held here is the chosen foul kind, which decides which counter every seat's plus
 * and minus buttons edit in SplitFoulSeat. The panel then redraws from whatever snapshot comes
 * back.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaProtocolRules

@Composable
internal fun AndroidJudgeSplitSpeech(
    game: SportsMafiaGameSnapshot,
    timerSeconds: Int,
    paused: Boolean,
    onAction: (SportsMafiaGameAction) -> Unit,
    onPause: () -> Unit,
    onResetTimer: () -> Unit,
    timerState: AndroidJudgeTimerState? = null,
) {
    // Null when no speaker is selected or when the selected id matches no player.
    val speaker = game.selectedSpeakerId?.let { id -> game.players.firstOrNull { it.id == id } }
    // Keeps the order of splitSpeechNomineeIds and drops ids that have no matching player, so
    // nominees.size can be smaller than the id list.
    val nominees = game.splitSpeechNomineeIds.orEmpty().mapNotNull { id -> game.players.firstOrNull { it.id == id } }
    // indexOf gives -1 when the speaker is null or not a nominee; the coercion turns that into 0.
    // For example, ids [4, 7, 9] with speaker 7 give index 1, while an unknown speaker gives index
    // 0.
    val speakerIndex = game.splitSpeechNomineeIds.orEmpty().indexOf(game.selectedSpeakerId).coerceAtLeast(0)
    // Uses the same index, so speaker 7 in [4, 7, 9] gives previous id 4. Index 0 looks up
    // position -1, which yields null and disables the back chip.
    val previousSpeakerId = game.splitSpeechNomineeIds.orEmpty().getOrNull(speakerIndex - 1)
    // A null foul count counts as 0. Without a speaker the +30 chip is hidden whatever the rule
    // would say.
    val canAddCompensatedTime = speaker != null && SportsMafiaProtocolRules.canAddCompensatedSpeechTime(speaker.fouls ?: 0)
    // Only local UI state, remembered across recompositions and starting at Foul. It never reaches
    // the game and only chooses which counter the seat grid edits.
    var foulKind by remember { mutableStateOf(SplitFoulKind.Foul) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xF2141828))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Попил: речь",
                    color = velviLinBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                )
                // Counting from one, speaker 7 in [4, 7, 9] reads "2 из 3". The size is coerced so
                // an empty nominee list reads "1 из 1", not "1 из 0".
                Text(
                    text = "${speakerIndex + 1} из ${nominees.size.coerceAtLeast(1)}",
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 11.sp,
                )
            }
            AndroidJudgeTimerReadout(
                fallbackSeconds = timerSeconds,
                state = timerState,
                fontSize = 36.sp,
                signalTag = "judge_split_timer_signal",
            )
        }
        Text(
            text = speaker?.let { "№${it.seatNumber} ${it.name}" } ?: "—",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("judge_split_active_speaker"),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            softWrap = true,
            overflow = TextOverflow.Clip,
            lineHeight = 28.sp,
        )
        // Each nominee chip sends SetSpeaker with that player's id, so the judge can jump straight
        // to any nominee. The current speaker's chip is filled blue.
        if (nominees.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                nominees.forEach { player ->
                    val active = player.id == speaker?.id
                    Text(
                        text = "№${player.seatNumber}",
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (active) velviLinBlue else Color.White.copy(alpha = 0.08f))
                            .clickable { onAction(action(SportsMafiaGameActionKind.SetSpeaker, player.id)) }
                            .padding(vertical = 8.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a back step exists here. Moving forward goes through the "Следующая речь"
            // button instead.
            SplitChip("‹", previousSpeakerId != null) {
                previousSpeakerId?.let { onAction(action(SportsMafiaGameActionKind.SetSpeaker, it)) }
            }
            // The timer controls only call back to the caller. The paused flag just picks which
            // glyph the pause chip shows.
            SplitChip("↺", true, onClick = onResetTimer)
            SplitChip(if (paused) "▶" else "❚❚", true, onClick = onPause)
            // When the rule check fails, the chip is left out entirely rather than shown disabled.
            if (canAddCompensatedTime) {
                SplitChip("+30", true) {
                    // The speaker null check repeats the one in canAddCompensatedTime, so the
                    // action always carries the current speaker's id.
                    speaker?.let { onAction(action(SportsMafiaGameActionKind.AddCompensatedSpeech, it.id)) }
                }
            }
            // AdvanceSplitSpeech carries no player id, so whatever handles the action decides who
            // speaks next.
            Text(
                text = "Следующая речь",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(velviLinBlue)
                    .clickable { onAction(action(SportsMafiaGameActionKind.AdvanceSplitSpeech)) }
                    .padding(vertical = 12.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            text = "Фол любому за столом · + добавить, − отменить",
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one tab per SplitFoulKind entry, in declaration order. A click only changes
            // foulKind, which re-targets every seat below without sending any action.
            SplitFoulKind.entries.forEach { kind ->
                Text(
                    text = when (kind) {
                        SplitFoulKind.Foul -> "Фол"
                        SplitFoulKind.Small -> "мф"
                        SplitFoulKind.Big -> "бф"
                    },
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (foulKind == kind) velviLinBlue.copy(alpha = 0.82f) else Color.White.copy(alpha = 0.06f))
                        .clickable { foulKind = kind }
                        .padding(vertical = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Lists every player at the table, not just the nominees, sorted by seat and two per row.
        // Nine players give five rows, the last holding only seat 9.
        game.players.sortedBy { it.seatNumber }.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { player ->
                    SplitFoulSeat(
                        player = player,
                        speaking = player.id == speaker?.id,
                        kind = foulKind,
                        onAction = onAction,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The empty weighted Box keeps a lone last seat at half width instead of
                // stretching it across the row.
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Shows one seat with minus and plus buttons that edit the counter for the chosen kind. Adding and
 * undoing send the same action kind, differing only in the delta of -1 or 1.
 */
@Composable
private fun SplitFoulSeat(
    player: SportsMafiaPlayerSnapshot,
    speaking: Boolean,
    kind: SplitFoulKind,
    onAction: (SportsMafiaGameAction) -> Unit,
    modifier: Modifier,
) {
    val actionKind = when (kind) {
        SplitFoulKind.Foul -> SportsMafiaGameActionKind.AdjustFoul
        SplitFoulKind.Small -> SportsMafiaGameActionKind.AdjustSmallTechnicalFoul
        SplitFoulKind.Big -> SportsMafiaGameActionKind.AdjustBigTechnicalFoul
    }
    // A null count counts as 0. The count gates the undo button and is announced as the state of
    // both buttons.
    val count = when (kind) {
        SplitFoulKind.Foul -> player.fouls ?: 0
        SplitFoulKind.Small -> player.smallTechnicalFouls ?: 0
        SplitFoulKind.Big -> player.bigTechnicalFouls ?: 0
    }
    // The current speaker gets a blue tint and border. Dead players stay in the grid but are
    // dimmed to 0.38.
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (speaking) velviLinBlue.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.07f))
            .border(1.dp, if (speaking) velviLinBlue else Color.Transparent, RoundedCornerShape(13.dp))
            .alpha(if (player.isAlive) 1f else 0.38f)
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "№${player.seatNumber}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
            // The markers receive the whole player rather than the chosen kind, so they do not
            // follow the kind tabs.
            AndroidJudgeFoulMarkers(player = player, modifier = Modifier.padding(top = 2.dp))
        }
        // Undo is enabled only while the chosen count is above zero, so this button cannot send a
        // decrement from 0. This check does not look at isAlive, so fouls of dead players can
        // still be undone.
        IconButton(
            onClick = { onAction(action(actionKind, player.id, -1)) },
            enabled = count > 0,
            modifier = Modifier
                .testTag("judge.split.foul.undo.${player.seatNumber}.${kind.name.lowercase()}")
                .semantics {
                    // The description names only the seat and reads the same for every kind. The
                    // kind shows up only through the count in stateDescription.
                    contentDescription = "Отменить последний фол игрока ${player.seatNumber}"
                    stateDescription = count.toString()
                },
        ) {
            Text(
                text = "−",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Adding is enabled only for living players, unlike undo, which depends only on the count.
        IconButton(
            onClick = { onAction(action(actionKind, player.id, 1)) },
            enabled = player.isAlive,
            modifier = Modifier
                .testTag("judge.split.foul.add.${player.seatNumber}.${kind.name.lowercase()}")
                .semantics {
                    contentDescription = "Добавить фол игроку ${player.seatNumber}"
                    stateDescription = count.toString()
                },
        ) {
            Text(
                text = "+",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws a small rounded button used for the back, reset, pause and +30 controls. When disabled it
 * is dimmed to 0.38 and its click handler is switched off, so the back chip ignores taps while
 * there is no previous nominee.
 */
@Composable
private fun SplitChip(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = label,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.38f)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.14f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}
