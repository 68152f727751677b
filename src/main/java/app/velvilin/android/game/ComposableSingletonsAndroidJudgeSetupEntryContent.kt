/*
 * Holds composable lambdas built once and reused. One is a card saying the club table needs an
 * active club role while a demo table stays open. The rest are labels for continuing a game,
 * entering a played game's form, opening the archive and closing, plus a played-games title.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.velvilin.android.ui.EmptyInfoCard

internal object ComposableSingletonsAndroidJudgeSetupEntryContent {
  /**
   * The LazyItemScope receiver lets this card be emitted as a single item of a lazy list.
   */
  public val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        EmptyInfoCard(
          "Клубный стол закрыт",
          "Настоящий стол доступен владельцам, администраторам, организаторам и судьям с активной ролью в клубе. Демо-стол можно вести уже сейчас — без записи в клуб.",
        )
  }

  public val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Продолжить игру") }

  public val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Внести бланк проведённой игры") }

  public val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Открыть архив") }

  public val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Закрыть") }

  public val `lambda-6`: @Composable () -> Unit = { Text("Проведённые игры") }
}
