/*
 * Draws a judge-facing strip of three equal-width cells: a pause toggle, a roles-visibility toggle
 * and a delivery status label. The top composable turns the status text and the error and
 * pendingCount fields into tints and labels. It hands the click lambdas unchanged to
 * BroadcastAction. deliveryTitle supplies both the visible status text and its accessibility
 * description. The state is only read here, and the caller applies the toggles.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.velviLinBlue

@Composable
fun AndroidJudgeBroadcastRow(
    state: AndroidJudgeBroadcastState,
    isResult: Boolean,
    onTogglePause: () -> Unit,
    onToggleRoles: () -> Unit,
    wideTablet: Boolean = false,
) {
    // Only the exact "paused" status switches the pause button to its ending wording; every other
    // status keeps the default title.
    val isPaused = state.status == "paused"
    // "finished" dims the tint to 35% white, and any unrecognised status falls back to the app
    // blue.
    val pauseTint = when (state.status) {
        "paused" -> Color(0xFFFF9800)
        "finished" -> Color.White.copy(alpha = 0.35f)
        else -> velviLinBlue
    }
    // Amber whenever something is queued or has failed, which matches the deliveryTitle branches
    // that mention a count or an error.
    val deliveryTint = if (state.error || state.pendingCount > 0) Color(0xFFFFB74D) else Color.White.copy(alpha = 0.82f)

    // On wide tablets the 620dp cap is applied before fillMaxWidth, so the row fills the space
    // only up to that bound.
    Row(
        modifier = (if (wideTablet) Modifier.widthIn(max = 620.dp) else Modifier)
            .fillMaxWidth()
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled on the result screen or when broadcasting cannot sync, so a pause cannot be
        // toggled that the broadcast would not receive.
        BroadcastAction(
            title = if (isPaused) "Завершить техночь" else "Техническая ночь",
            tint = pauseTint,
            enabled = !isResult && state.canSync,
            tag = "judge.broadcast.pause",
            modifier = Modifier.weight(1f),
            onClick = onTogglePause,
        )
        // Always enabled, so role visibility can still be switched on the result screen.
        BroadcastAction(
            title = if (state.rolesVisible) "Роли в эфире" else "Роли скрыты",
            tint = Color.White.copy(alpha = 0.16f),
            enabled = true,
            tag = "judge.broadcast.roles",
            modifier = Modifier.weight(1f),
            onClick = onToggleRoles,
        )
        // weight(1f) gives the label the same third of the width as each button, and the 48dp
        // minimum keeps it level with them.
        Text(
            text = state.deliveryTitle(),
            color = deliveryTint,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .semantics { contentDescription = state.deliveryTitle() }
                .testTag("judge.broadcast.delivery"),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            lineHeight = 12.sp,
        )
    }
}

/**
 * The Box is the 48dp tap target even when the inner pill is only 24dp tall; disabled actions drop
 * to 52% opacity and ignore clicks.
 */
@Composable
private fun BroadcastAction(
    title: String,
    tint: Color,
    enabled: Boolean,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (enabled) 1f else 0.52f)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = title,
                onClick = onClick,
            )
            .semantics { contentDescription = title }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = Color.White,
            modifier = Modifier
                .heightIn(min = 24.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = tint.alpha * 0.26f))
                .border(1.dp, tint.copy(alpha = tint.alpha * 0.46f), RoundedCornerShape(14.dp))
                .padding(horizontal = 7.dp, vertical = 4.dp),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Branch order decides the label: no sync beats everything and syncing beats the queue; with
 * canSync true, syncing false and pendingCount 3, error true gives the retry label with 3 and
 * error false gives the queue label with 3.
 */
fun AndroidJudgeBroadcastState.deliveryTitle(): String = when {
    !canSync -> "Без эфира"
    syncing -> "Передача…"
    pendingCount > 0 && error -> "Повтор передачи · $pendingCount"
    pendingCount > 0 -> "В очереди $pendingCount"
    error -> "Ошибка передачи"
    else -> "Эфир передан"
}
