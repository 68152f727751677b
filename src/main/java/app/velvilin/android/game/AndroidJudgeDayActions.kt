/*
 * Renders one evenly spaced row of four day-phase judge buttons, each drawn by
 * AndroidJudgeDayAction with a fixed test tag. The component keeps no state of its own. The caller
 * passes in the selected player snapshot and the paused flag, and every click goes to a callback,
 * so the caller owns every change. The alive and nomination buttons get enabled = false while
 * nothing is selected.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.velvilin.shared.SportsMafiaPlayerSnapshot

// Day-phase judge controls: toggle a player's alive state, reset the speech timer,
// pause/resume the speech and toggle the selected player's nomination.
@Composable
fun AndroidJudgeDayActions(
    selected: SportsMafiaPlayerSnapshot?,
    paused: Boolean,
    onToggleAlive: (String) -> Unit,
    onResetTimer: () -> Unit,
    onPause: () -> Unit,
    onToggleNominee: () -> Unit,
    pulsePlay: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and text follow the selected player's alive state. With no selection they show
        // the removal form; an eliminated player shows PersonAdd and the restore text. Only the
        // player id is passed on, so the caller decides which way the toggle goes.
        AndroidJudgeDayAction(
            icon = if (selected == null || selected.isAlive) Icons.Filled.PersonRemove else Icons.Filled.PersonAdd,
            description = if (selected == null || selected.isAlive) "Отметить игрока выбывшим" else "Вернуть игрока в игру",
            testTag = "judge.day.alive",
            enabled = selected != null,
            onClick = { selected?.let { onToggleAlive(it.id) } },
        )
        // This button is always enabled, because resetting the speech timer does not depend on a
        // selected player.
        AndroidJudgeDayAction(
            icon = Icons.Filled.Refresh,
            description = "Сбросить таймер речи",
            testTag = "judge.day.resetTimer",
            onClick = onResetTimer,
        )
        // While paused it offers play, otherwise pause. Both states call the same onPause, so the
        // caller must flip paused. pulsePlay only adds the pulse modifier and is off by default.
        AndroidJudgeDayAction(
            icon = if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            description = if (paused) "Начать или продолжить речь" else "Приостановить речь",
            testTag = "judge.day.pause",
            modifier = if (pulsePlay) Modifier.androidJudgePlayPulse() else Modifier,
            onClick = onPause,
        )
        // Unlike the alive toggle, this button passes no player id, so onToggleNominee must
        // already know which player is selected.
        AndroidJudgeDayAction(
            icon = Icons.Filled.Stop,
            description = "Выставить или снять игрока с голосования",
            testTag = "judge.day.nomination",
            enabled = selected != null,
            onClick = onToggleNominee,
        )
    }
}
