/*
 * Shared icon content that shows the three-vertical-dots overflow symbol, with a content
 * description telling screen readers it stands for other ways to share.
 */
package app.velvilin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "TestFunctionName")
object `ComposableSingletons$AndroidGamesShareKt` {
    internal val `lambda$1276503802`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Другие способы поделиться",
        )
    }
}
