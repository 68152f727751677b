package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the section's refresh button.
internal val refreshButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Обновить данные") }
