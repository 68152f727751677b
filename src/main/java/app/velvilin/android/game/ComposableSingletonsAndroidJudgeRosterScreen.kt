/*
 * Holds fixed Russian-language UI content, such as button labels, a delete icon and dialog titles
 * and texts, as singleton composable lambdas, so each lambda instance is created once with the
 * object and then reused.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static composable lambdas used by the judge roster screen and its dialogs.
internal object `ComposableSingletons$AndroidJudgeRosterScreenKt` {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons; the label reads
   * "Continue".
   */
  internal val `lambda$432273450`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Продолжить",
        )
    }

  /**
   * The icon has no visible text, so the content description gives screen readers the "Clear
   * roster" label.
   */
  internal val `lambda$915294741`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "Очистить состав",
      )
  }

  internal val `lambda$1660116425`: @Composable () -> Unit = {
      Text(
        text = "Очистить состав?",
      )
  }

  /**
   * Body of the clear-roster confirmation, warning that the names on all ten seats will be
   * removed.
   */
  internal val `lambda$-211745304`: @Composable () -> Unit = {
      Text(
        text = "Имена на всех десяти местах будут удалены.",
      )
  }

  /**
   * Confirm label ("Clear") for the clear-roster dialog.
   */
  internal val `lambda$-525754000`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Очистить",
        )
    }

  internal val `lambda$25489838`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Отмена",
        )
    }

  internal val `lambda$1937622080`: @Composable () -> Unit = {
      Text(
        text = "Уже идёт игра",
      )
  }

  /**
   * Body of the game-in-progress dialog, saying the current game stays saved and asking whether to
   * start another one this evening.
   */
  internal val `lambda$-1625169761`: @Composable () -> Unit = {
      Text(
        text = "Текущая игра останется сохранённой. Начать ещё одну игру этого вечера?",
      )
  }

  /**
   * Confirm label ("Start new") for the game-in-progress dialog.
   */
  internal val `lambda$1555151399`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Начать новую",
        )
    }

  internal val `lambda$-1275464987`: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Отмена",
        )
    }
}
