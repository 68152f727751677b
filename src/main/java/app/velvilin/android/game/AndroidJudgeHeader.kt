package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinBackground

/**
 * Draws the judge's top bar as a rounded, translucent card holding the back button, the timer
 * readout and the action icons, then places the broadcast row and the phaseReturn slot beneath it.
 * The card has one layout when the measured width fits everything on a single row and a two-row
 * layout otherwise. Each icon's glyph and spoken label come from the matching state flag (paused,
 * rolesVisible, tableOpen), so the caller must pass the current state back in for the icons to
 * flip.
 */
@Composable
fun AndroidJudgeHeader(
    timerSeconds: Int,
    scale: Float,
    onBack: () -> Unit,
    onNewGame: () -> Unit,
    onPause: () -> Unit = {},
    onToggleRoles: () -> Unit = {},
    rolesVisible: Boolean = true,
    onToggleTable: () -> Unit = {},
    tableOpen: Boolean = false,
    onHelp: () -> Unit = {},
    broadcast: AndroidJudgeBroadcastState = AndroidJudgeBroadcastState(),
    isResult: Boolean = false,
    onToggleBroadcastPause: () -> Unit = {},
    onToggleBroadcastRoles: () -> Unit = {},
    modifier: Modifier = Modifier,
    wideTablet: Boolean = false,
    timerState: AndroidJudgeTimerState? = null,
    phaseReturn: @Composable () -> Unit = {},
    announceTimerSignal: Boolean = true,
    paused: Boolean = false,
    showBroadcast: Boolean = true,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Corner radius scales with the caller's scale factor, so scale 0.5 gives 12dp corners;
        // the same shape is used for both the clip and the border so they line up.
        val shape = RoundedCornerShape((24f * scale).dp)
        // widthIn comes before fillMaxWidth, so on a wide tablet the card fills the width but
        // stops at 1080dp; on other screens it is simply full width.
        BoxWithConstraints(
            modifier = Modifier
                .let { base -> if (wideTablet) base.widthIn(max = 1080.dp) else base }
                .fillMaxWidth()
                .clip(shape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            velviLinBackground.copy(alpha = 0.96f),
                            velviLinBackground.copy(alpha = 0.72f),
                        ),
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = 0.1f), shape),
        ) {
            val compactMinHeight = 48.dp
            // Clamping to at least 1 means a system font scale below 1 never shrinks the timer
            // slot below 64dp, while larger scales widen it so the digits still fit.
            val timerFontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
            val timerWidth = 64.dp * timerFontScale
            // The width needed for the single-row layout grows with the timer slot: at font scale
            // 1.3 the timer gets 83.2dp and the threshold becomes 371.2dp; at font scale 1 or less
            // it is 64dp and 352dp.
            val singleLineMinWidth = 288.dp + timerWidth
            // These four labels are shared by both layouts so each toggle announces the same text
            // whichever branch is shown.
            val hiddenRolesLabel = "Скрыть роли на этом экране"
            val shownRolesLabel = "Показать роли на этом экране"
            val pauseTimerLabel = "Приостановить таймер"
            val resumeTimerLabel = "Продолжить таймер"
            // Only one branch is composed at a time, so the test tags below, repeated in both
            // branches, never appear twice on screen.
            if (maxWidth >= singleLineMinWidth) {
                // Wide enough: single row with flexible spacer between timer and actions.
                Row(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderIcon(Icons.Filled.ArrowBack, onBack, "judge.header.back", "Назад")
                    // The fixed width keeps the timer from shifting the icons as the digit count
                    // changes; the outer modifier tag and the inner signal tag are separate so
                    // tests can find the readout and its signal independently.
                    AndroidJudgeTimerReadout(
                        fallbackSeconds = timerSeconds,
                        state = timerState,
                        fontSize = 20.sp,
                        modifier = Modifier.width(timerWidth).testTag("judge_timer"),
                        signalTag = "judge_timer_signal",
                        announceSignal = announceTimerSignal,
                    )
                    // The weighted spacer takes all leftover width, pushing the help icon and
                    // everything after it to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    HeaderIcon(Icons.Filled.Help, onHelp, "judge.header.help", "Помощь судье")
                    // The icon and label show where a tap leads: with the table open they offer
                    // the return to the player circle, otherwise they offer the table protocol.
                    val tableLabel = if (tableOpen) "Вернуться к кругу игроков" else "Показать протокол стола"
                    HeaderIcon(
                        if (tableOpen) Icons.Filled.GridView else Icons.Filled.List,
                        onToggleTable,
                        "judge.header.protocol",
                        tableLabel,
                    )
                    HeaderIcon(Icons.Filled.Refresh, onNewGame, "new_training_game", "Новая игра")
                    // Icon and label show the action a tap performs, not the current state: while
                    // paused the bar shows play and the resume label.
                    HeaderIcon(
                        if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                        onPause,
                        "judge.header.pause",
                        if (paused) resumeTimerLabel else pauseTimerLabel,
                    )
                    // While roles are visible the toggle uses hiddenRolesLabel, again naming the
                    // action a tap would take.
                    HeaderIcon(
                        if (rolesVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        onToggleRoles,
                        "judge.header.roles",
                        if (rolesVisible) hiddenRolesLabel else shownRolesLabel,
                    )
                }
            } else {
                // Narrow: two rows so the icon cluster doesn't collide with the timer.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The first compact row keeps back, timer and help together, with help pushed
                    // right by the spacer, so the timer never competes with the full icon cluster
                    // for space.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(compactMinHeight),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HeaderIcon(Icons.Filled.ArrowBack, onBack, "judge.header.back", "Назад")
                        AndroidJudgeTimerReadout(
                            fallbackSeconds = timerSeconds,
                            state = timerState,
                            fontSize = 20.sp,
                            modifier = Modifier.width(timerWidth).testTag("judge_timer"),
                            signalTag = "judge_timer_signal",
                            announceSignal = announceTimerSignal,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        HeaderIcon(Icons.Filled.Help, onHelp, "judge.header.help", "Помощь судье")
                    }
                    // The second row spreads the remaining four actions evenly across the full
                    // width instead of packing them to one side.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(compactMinHeight),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val tableLabel = if (tableOpen) "Вернуться к кругу игроков" else "Показать протокол стола"
                        HeaderIcon(
                            if (tableOpen) Icons.Filled.GridView else Icons.Filled.List,
                            onToggleTable,
                            "judge.header.protocol",
                            tableLabel,
                        )
                        HeaderIcon(Icons.Filled.Refresh, onNewGame, "new_training_game", "Новая игра")
                        HeaderIcon(
                            if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                            onPause,
                            "judge.header.pause",
                            if (paused) resumeTimerLabel else pauseTimerLabel,
                        )
                        HeaderIcon(
                            if (rolesVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                            onToggleRoles,
                            "judge.header.roles",
                            if (rolesVisible) hiddenRolesLabel else shownRolesLabel,
                        )
                    }
                }
            }
        }

        // The broadcast row and the phaseReturn slot sit below the card, outside its clip and
        // border, so they are not clipped by the rounded shape.
        if (showBroadcast) AndroidJudgeBroadcastRow(
            state = broadcast,
            isResult = isResult,
            onTogglePause = onToggleBroadcastPause,
            onToggleRoles = onToggleBroadcastRoles,
            wideTablet = wideTablet,
        )
        phaseReturn()
    }
}

/**
 * Renders one circular 48dp tap target that runs onClick and reports itself to accessibility as a
 * button under the given label; a blank tag adds no test tag.
 */
@Composable
private fun HeaderIcon(vector: ImageVector, onClick: () -> Unit, tag: String = "", label: String) {
    // Remembering the semantics lambda keyed on label keeps the same instance across
    // recompositions and builds a new one only when the label text changes.
    val actionDescription: SemanticsPropertyReceiver.() -> Unit = remember(label) { { contentDescription = label } }
    // The 48dp box keeps the tap target at full size even though the drawn icon is only 24dp, and
    // clipping to a circle keeps the click ripple round.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(properties = actionDescription)
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's own description is null because the enclosing box already carries the label,
        // so a screen reader announces it once rather than twice.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
