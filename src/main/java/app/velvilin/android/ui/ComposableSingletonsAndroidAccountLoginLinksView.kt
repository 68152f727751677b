/*
 * Holds one fixed button label as a top-level composable lambda with a RowScope receiver.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val accountBackToProfileButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Назад к профилю")
  }
