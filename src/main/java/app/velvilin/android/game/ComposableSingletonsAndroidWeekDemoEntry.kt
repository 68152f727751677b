/*
 * Holds one fixed Russian label meaning close as a single shared composable RowScope lambda.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeWeekDemoEntryLambda: @Composable() (RowScope.() -> Unit) =
    { Text("Закрыть") }
