/*
 * Holds fixed Compose content for a game-end choice: an empty slot, the title "Who won?", and
 * labels for mafia win, town win, draw and cancel. Each value is built once with the object, so
 * reusing it never allocates a new lambda.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AndroidJudgeStopKt` {
    /**
     * Draws nothing, for a content slot that must be filled but stays empty.
     */
    internal val `lambda$1187954205`: @Composable () -> Unit =
        { }

    /**
     * A RowScope receiver lets this fit a Row content slot, as Material3 button content expects.
     */
    internal val `lambda$1013165836`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Победила мафия")
        }

    internal val `lambda$486608661`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Победили мирные")
        }

    internal val `lambda$734082396`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Отмена")
        }

    internal val `lambda$318943009`: @Composable () -> Unit =
        {
            Text(text = "Кто победил?")
        }

    internal val `lambda$652706125`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Ничья")
        }
}
