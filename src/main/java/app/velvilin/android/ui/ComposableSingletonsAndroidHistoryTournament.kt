package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Общие компонуемые лямбды экрана турнира из истории.
 */
object `ComposableSingletons$AndroidHistoryTournamentKt` {

  /**
   * Текст кнопки возврата к истории.
   */
  internal val `lambda$_2028310069`: @Composable RowScope.() -> Unit = {
    Text(text = "Назад к истории")
  }

  /**
   * Индикатор загрузки на всю ширину.
   */
  internal val `lambda$143711657`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Заголовок индивидуальной таблицы.
   */
  internal val `lambda$_1631799619`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Индивидуальная таблица",
      style = MaterialTheme.typography.titleLarge,
    )
  }

  /**
   * Сообщение о неопубликованной индивидуальной таблице.
   */
  internal val `lambda$55347993`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Индивидуальная таблица не опубликована.")
  }

  /**
   * Заголовок командной таблицы.
   */
  internal val `lambda$464550658`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Командная таблица",
      style = MaterialTheme.typography.titleLarge,
    )
  }

  /**
   * Сообщение о неопубликованной командной таблице.
   */
  internal val `lambda$_584821343`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Не опубликованы.")
  }

  /**
   * Заголовок номинаций.
   */
  internal val `lambda$564423675`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Номинации",
      style = MaterialTheme.typography.titleLarge,
    )
  }

  /**
   * Сообщение о неопубликованных номинациях.
   */
  internal val `lambda$_1634193344`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Не опубликованы.")
  }
}
