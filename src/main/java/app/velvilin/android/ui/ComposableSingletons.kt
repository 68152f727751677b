/*
 * Holds three fixed composable lambdas as object fields, so each is built once and reused: a
 * cancellation notice for a lazy list item, a row-scoped text label and a refresh icon.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Shared composable lambdas for the games event details screen.
object `ComposableSingletons$AndroidGamesEventDetailsKt` {
  /**
   * The test tag lets UI tests find the notice; its style and error color are read from the
   * current MaterialTheme at composition.
   */
  internal val `lambda$_1195656549`: @Composable LazyItemScope.() -> Unit =
    {
        Text(
          text = "Вечер отменён. Запись закрыта.",
          modifier = Modifier.testTag(tag = "games.event.cancelled"),
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.error,
        )
    }

  /**
   * The RowScope receiver means it can only be placed in a slot that provides a RowScope.
   */
  internal val `lambda$2085792938`: @Composable RowScope.() -> Unit =
    {
        Text(text = "Готово", style = VelviLinReferenceType.systemSubheadline)
    }

  /**
   * The content description gives screen readers the action, and the tint is fixed to
   * velviLinBlue instead of the theme color.
   */
  internal val `lambda$1621027274`: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Refresh, contentDescription = "Обновить участников",
            tint = velviLinBlue)
    }
}
