/*
 * Shared RowScope label content for a history import screen: one label invites the user to sign in
 * and one reads done, each built once and reused.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "TestFunctionName")
object `ComposableSingletons$AndroidHistoryImportScreenKt` {
    internal val `lambda$1899046494`: @Composable RowScope.() -> Unit = {
        Text(text = "Войти в VelviLin")
    }

    internal val `lambda$31217835`: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }
}
