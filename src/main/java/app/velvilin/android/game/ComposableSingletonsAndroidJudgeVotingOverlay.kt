/*
 * Holds two fixed button labels, one to return to the table and one to collapse the view, each
 * built once with the object.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AndroidJudgeVotingOverlayKt` {
    internal val `lambda$_1698016254`: @Composable RowScope.() -> Unit =
        {
            Text(text = "К столу")
        }

    internal val `lambda$_417815552`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Свернуть")
        }
}
