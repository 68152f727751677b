/*
 * Keeps a back-arrow icon and a notice for a day with no open games as composable lambdas, each
 * built once by composableLambdaInstance and reused across compositions.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontFamily

object `ComposableSingletons$AndroidMonthCalendarScreenKt` {
  /**
   * Takes no scope receiver, so it casts to Function2 over only the Composer and Int arguments.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$552766491`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      552766491, false,
      @Composable {
        // The content description gives the icon an accessibility label.
        Icon(
          imageVector = Icons.Default.ArrowBack,
          contentDescription = "Назад",
        )
      }) as Function2<Composer, Int, Unit>

  /**
   * The color is read from the current MaterialTheme on each composition; the style is
   * VelviLinReferenceType.body with its font family swapped for the system sans-serif.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$_1489526153`: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1489526153, false,
      @Composable { _: ColumnScope ->
        Text(
          text = "На этот день пока нет открытых игр.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = VelviLinReferenceType.body.copy(fontFamily = FontFamily.SansSerif),
        )
      }) as Function3<ColumnScope, Composer, Int, Unit>
}
