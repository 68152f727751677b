/*
 * Keeps two fixed button labels as top-level composable lambdas with a RowScope receiver. Each val
 * is initialized once, so every use receives the same lambda instance.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val clubInviteHowToAcceptButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Как принять приглашение")
  }

internal val clubInviteCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }
