package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Общие компонуемые лямбды блока прогресса на главном экране.
 */
object `ComposableSingletons$AndroidHomeProgressKt` {

  /**
   * Текст кнопки перехода к подробностям об игроке.
   */
  internal val `lambda$1893191322`: @Composable RowScope.() -> Unit = {
    Text(text = "Подробнее об игроке")
  }

  /**
   * Текст кнопки повтора.
   */
  internal val `lambda$1614395662`: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить")
  }
}
