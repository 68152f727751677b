package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the dialog's close button.
internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }

// Title of the dialog.
internal val completedGamesTitle: @Composable () -> Unit = { Text(text = "Завершённые игры") }
