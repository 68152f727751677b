/*
 * Keeps the save and cancel text labels as composable lambdas built once by
 * composableLambdaInstance, so that each composition reuses the same instances.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$AndroidPersonalPlayerActionsKt` {
  /**
   * Save label for a RowScope slot; the receiver is unused, and the cast matches the Composer and
   * Int arguments supplied at invocation.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$443920930`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      443920930, false,
      @Composable { _: RowScope ->
        Text(
          text = "Сохранить",
        )
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Cancel label, built the same way.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$1740375844`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1740375844, false,
      @Composable { _: RowScope ->
        Text(
          text = "Отмена",
        )
      }) as Function3<RowScope, Composer, Int, Unit>
}
