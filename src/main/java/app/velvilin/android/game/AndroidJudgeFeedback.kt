/*
 * Draws judge-screen feedback in Compose: a top-centred banner that reads AndroidJudgeModeUiState
 * to show an optional demo-club line and a filtered status message, and a full-width button that
 * passes taps to the caller's undo callback. Neither function keeps state of its own.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be called inside a Box, because it uses BoxScope.align to pin the banner to the top centre.
 */
@Composable
internal fun BoxScope.AndroidJudgeStatusOverlay(
    state: AndroidJudgeModeUiState,
) {
    // Accepted statuses are only shown when they report a saved game.
    val statusText = if (
        state.statusAccepted &&
        !state.statusText.startsWith("Игра сохранена")
    ) {
        // For example, statusAccepted true with text not starting with the prefix gives null, so
        // only the club line, if any, remains.
        null
    } else {
        state.statusText
    }
    // Returning early avoids drawing an empty dark background when neither line has content.
    if (state.demoClubName == null && statusText == null) return
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(start = 64.dp, top = 68.dp, end = 64.dp)
            .background(Color(0xD90C1222), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The club name is cut to one line with an ellipsis so long names cannot push the status
        // line down.
        state.demoClubName?.let { clubName ->
            Text(
                text = "Пробный судья · $clubName",
                color = Color.White,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The test tag lets UI tests find the status text, which may wrap to two lines.
        statusText?.let { status ->
            Text(
                status,
                modifier = Modifier.testTag("judge_status"),
                color = if (state.statusAccepted) {
                    Color(0xFF9BE2AE)
                } else {
                    Color(0xFFFFB4AB)
                },
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Keeps the button at least 48dp tall and fills the width so the recovery tap target stays large.
 */
@Composable
internal fun AndroidJudgeRemovalRecoveryAction(
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(
        onClick = onUndo,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("judge.removal.recovery"),
    ) {
        Text("Вставьте игрока")
    }
}
