/*
 * Builds the judge's day-phase console in Compose without holding any game state: every change
 * goes up through onAction or the dedicated callbacks. The top part shows the day heading,
 * nominations and discipline controls and can scroll. Below it sit the speech navigation, the day
 * action row and a banner for the winning team. DaySpeechNavigation takes the current speaker and
 * the "+30" permission from AndroidJudgeControlSelection.targets, and takes the following speaker
 * from AndroidJudgeSpeech.next, so both re-read the same snapshot on each recomposition.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

/**
 * Recomposes from the snapshot and flags passed in; selected may be null, and each child copes
 * with that itself.
 */
@Composable
fun AndroidJudgeDayConsole(
    game: SportsMafiaGameSnapshot,
    selected: SportsMafiaPlayerSnapshot?,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    onNextSpeech: () -> Unit,
    onPreviousSpeech: () -> Unit,
    paused: Boolean,
    onPause: () -> Unit,
    onResetTimer: () -> Unit,
    onToggleAlive: (String) -> Unit,
    timerState: AndroidJudgeTimerState?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // weight(1f, fill = false) lets this scrollable block shrink when height is short, so the
        // speech controls and action row stay on screen; with fill = true it would always take all
        // leftover height.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null gameDayNumber is shown as day 1, the same fallback that pulsePlay
            // uses below.
            Text(
                "День ${game.gameDayNumber ?: 1}",
                modifier = Modifier.testTag("judge_phase"),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            AndroidJudgeNominations(game, onAction)
            AndroidJudgeDisciplineControls(selected, onAction)
        }

        DaySpeechNavigation(
            game = game,
            timerSeconds = timerSeconds,
            onAction = onAction,
            onNextSpeech = onNextSpeech,
            onPreviousSpeech = onPreviousSpeech,
            timerState = timerState,
        )

        // onToggleNominee does nothing when no player is selected. pulsePlay is true only
        // when all four conditions hold: the timer is paused, the phase is DayDiscussion, it is
        // day 1, and the current speaker's id equals the first id in the speech order. For
        // example, on paused day 2 it is false, and so is a paused day 1 whose current speaker is
        // second in order.
        AndroidJudgeDayActions(
            selected = selected,
            paused = paused,
            onToggleAlive = onToggleAlive,
            onResetTimer = onResetTimer,
            onPause = onPause,
            onToggleNominee = {
                selected?.let { onAction(action(SportsMafiaGameActionKind.ToggleNominee, it.id)) }
            },
            pulsePlay = paused &&
                game.currentPhase == SportsMafiaPhase.DayDiscussion &&
                (game.gameDayNumber ?: 1) == 1 &&
                AndroidJudgeSpeech.current(game)?.id == AndroidJudgeSpeech.order(game).firstOrNull()?.id,
        )
        // The banner appears only once winningTeam is non-null.
        game.winningTeam?.let { winningTeam ->
            Text(
                winningTeamTitle(winningTeam),
                color = Color(0xFFFFCA38),
                fontWeight = FontWeight.Black,
            )
        }
    }
}

@Composable
private fun DaySpeechNavigation(
    game: SportsMafiaGameSnapshot,
    timerSeconds: Int,
    onAction: (SportsMafiaGameAction) -> Unit,
    onNextSpeech: () -> Unit,
    onPreviousSpeech: () -> Unit,
    timerState: AndroidJudgeTimerState?,
) {
    // Passing null instead of the selected player means the speaker and the +30 permission depend
    // only on the game, not on which seat the judge has picked.
    val targets = AndroidJudgeControlSelection.targets(game, null)
    // If speakerId matches no player, or is null, current stays null and the label falls back to a
    // generic "player's speech".
    val current = game.players.firstOrNull { it.id == targets.speakerId }
    val next = AndroidJudgeSpeech.next(game)
    val canAddSpeechTime = targets.canAddSpeechTime
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            current?.let { "Говорит · №${it.seatNumber} ${it.name}" } ?: "Речь игрока",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("judge_current_speaker"),
            color = Color(0xFFA8D6FF),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 48 dp size keeps the minimum touch target; the button's semantics give it
            // its spoken description.
            TextButton(
                onClick = onPreviousSpeech,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .semantics { contentDescription = "Предыдущая речь" }
                    .testTag("judge_previous_speech"),
                contentPadding = PaddingValues(0.dp),
            ) { previousSpeechButtonContent() }
            // The readout restarts whenever the game or the speaker changes.
            key(game.id, current?.id) {
                // weight(1f) stretches the readout across the space between the two buttons; the
                // trailing positional arguments follow the parameter order of
                // AndroidJudgeTimerReadout.
                AndroidJudgeTimerReadout(
                    fallbackSeconds = timerSeconds,
                    state = timerState,
                    fontSize = 26.sp,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("judge_speech_timer"),
                    "judge_speech_timer_signal",
                    false,
                    true,
                )
            }
            // The credited player id comes from compensatedSpeechPlayerId, which is separate from
            // the displayed speaker; when that id is null, a click sends no action.
            TextButton(
                onClick = {
                    targets.compensatedSpeechPlayerId
                        ?.let { onAction(action(SportsMafiaGameActionKind.AddCompensatedSpeech, it)) }
                },
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = if (canAddSpeechTime) 0.10f else 0.04f))
                    .semantics { contentDescription = "Добавить 30 секунд говорящему игроку" }
                    .then(
                        current?.let {
                            // The per-seat test tag is added only when a speaker is known;
                            // otherwise an empty Modifier keeps the chain unchanged.
                            Modifier.testTag(AndroidUiTags.compensatedSpeech(it.seatNumber))
                        } ?: Modifier,
                    ),
                enabled = canAddSpeechTime,
                contentPadding = PaddingValues(0.dp),
            ) {
                // Text and background both dim when canAddSpeechTime is false, matching the
                // disabled state.
                Text(
                    "+30 с",
                    color = Color.White.copy(alpha = if (canAddSpeechTime) 1f else 0.28f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
        }
        // The label switches to "finish speeches" only when there is no next speaker and
        // AndroidJudgeSpeech.endsDay also agrees; the click still calls onNextSpeech either way.
        val endsDay = next == null &&
            AndroidJudgeSpeech.endsDay(game)
        // clickable comes before padding, so the padded area is inside the touch target;
        // Role.Button exposes the column as a button to accessibility services.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(velviLinBlue)
                .clickable(role = Role.Button, onClick = onNextSpeech)
                .testTag("judge_next_speech")
                .padding(horizontal = 6.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (endsDay) "Завершить речи" else "Следующая речь",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line naming seat and player is shown only when a next speaker exists.
            next?.let {
                Text(
                    "№${it.seatNumber} ${it.name}",
                    color = Color.White,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The icon's contentDescription is null because the surrounding button already carries the
 * description, and the 0.28 alpha tint is fixed whatever the state.
 */
@Composable
private fun RowScope.previousSpeechButtonContent() {
    Icon(
        Icons.Default.ArrowBack,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.28f),
    )
}
