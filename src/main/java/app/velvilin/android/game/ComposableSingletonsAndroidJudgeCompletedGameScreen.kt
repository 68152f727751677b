/*
 * Supplies pieces of a finished-game results screen as top-level composable lambdas: back and
 * history button labels for RowScope, a header row and a notice for LazyItemScope, and a snackbar
 * renderer for SnackbarData. None of them reads state, so each value is created once and passed
 * as-is into button content, lazy list item and snackbar host slots.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u2190 Назад")
}

val historyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("История")
}

/**
 * The width cap comes before fillMaxWidth, so the row fills the width only up to 920dp, matching
 * the cap on the trial notice item.
 */
val protocolRowItem: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier
        .widthIn(max = 920.dp)
        .fillMaxWidth()
        .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title all space left after the hint text, which pushes the hint to
        // the row's right edge.
        Text(
            text = "Протокол игроков",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Нажмите на очки для правки",
            color = resultMuted,
            fontSize = 11.sp
        )
    }
}

val trialNoticeItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Пробная игра не меняет публичный рейтинг.",
        modifier = Modifier
            .widthIn(max = 920.dp)
            .fillMaxWidth(),
        color = resultMuted
    )
}

/**
 * The container and action colours are fixed here, while the message and action label come from
 * the SnackbarData handed in by the host.
 */
val resultSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(snackbarData = data,
        containerColor = Color(0xFF30486E),
        contentColor = Color.White,
        actionColor = Color(0xFFB9D1FF))
}
