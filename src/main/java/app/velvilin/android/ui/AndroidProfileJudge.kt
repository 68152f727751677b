/*
 * Renders a profile action row that opens judge mode through the caller's callback.
 */
package app.velvilin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable

@Composable
fun AndroidProfileJudgeCard(onOpenJudgeMode: () -> Unit, guest: Boolean = false) {
    AndroidProfileActionRow(
        title = "Режим судьи",
        subtitle = if (guest) "Попробовать стол без клуба" else "Стол, таймеры и протокол",
        icon = Icons.Filled.Groups,
        testTag = "open_judge_mode",
        onClick = onOpenJudgeMode,
    )
}
