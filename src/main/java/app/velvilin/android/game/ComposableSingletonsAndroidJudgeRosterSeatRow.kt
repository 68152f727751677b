/*
 * Holds one reused lambda showing a retry label for a search that gave no answer.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAndroidJudgeRosterSeatRow {
  public val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Поиск не ответил · повторить") }
}
