/*
 * Single shared lazy-list item that renders the games screen heading in the theme's headlineMedium
 * style and is reused unchanged on every recomposition.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "TestFunctionName")
object `ComposableSingletons$AndroidGamesScreenKt` {
    internal val `lambda$-376279726`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Игры", style = MaterialTheme.typography.headlineMedium)
    }
}
