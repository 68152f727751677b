/*
 * Holds the texts of a reset-roles confirmation as lambdas built once: a title, a note that seats
 * stay and dealing restarts, and confirm and cancel labels.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAndroidJudgeRoleAssignment {
  public val `lambda-1`: @Composable () -> Unit = { Text("Сбросить все роли?") }

  public val `lambda-2`: @Composable () -> Unit = {
        Text("Игроки останутся на своих местах. Раздача начнётся заново.")
  }

  /**
   * The RowScope receiver fits a button's content slot.
   */
  public val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Сбросить") }

  public val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
