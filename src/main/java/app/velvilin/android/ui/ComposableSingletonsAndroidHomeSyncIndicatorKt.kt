/*
 * Keeps two fixed text labels as composable lambdas, built once by composableLambdaInstance and
 * held in object fields so that every composition reuses the same instances.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$AndroidHomeSyncIndicatorKt` {
  /**
   * Close label for a RowScope slot; the receiver goes unused, and the cast exposes the Composer
   * and Int arguments the runtime supplies.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$1665291084`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1665291084, false,
      @Composable { _: RowScope ->
        Text(
          text = "Закрыть",
        )
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Refresh label, built the same way.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$808626881`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      808626881, false,
      @Composable { _: RowScope ->
        Text(
          text = "Обновить",
        )
      }) as Function3<RowScope, Composer, Int, Unit>
}
