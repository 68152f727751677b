/*
 * Holds fixed Compose content lambdas that each render one Russian label with Material3 Text.
 * Because they are vals on an object, each lambda is built once and the same instance is reused
 * wherever it is passed.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label lambdas for the event composer sections.
internal object `ComposableSingletons$AndroidEventComposerSectionsKt` {
    /**
     * Has no receiver, so it fits plain composable slots; the text means "Title".
     */
    internal val `lambda$1340885055`: @Composable () -> Unit =
        {
            Text("Название")
        }

    /**
     * The RowScope receiver lets this lambda fill content slots that run inside a row scope; it
     * and the next one show minus and plus signs.
     */
    internal val `lambda$_1228243939`: @Composable RowScope.() -> Unit =
        {
            Text("−")
        }

    internal val `lambda$1265645254`: @Composable RowScope.() -> Unit =
        {
            Text("+")
        }

    internal val `lambda$_1819480585`: @Composable () -> Unit =
        {
            Text("Место")
        }

    internal val `lambda$2066823904`: @Composable () -> Unit =
        {
            Text("Адрес")
        }

    internal val `lambda$_516865025`: @Composable () -> Unit =
        {
            Text("Подробности вечера")
        }

    internal val `lambda$_1455839261`: @Composable () -> Unit =
        {
            Text("Столов")
        }

    /**
     * The text means "Find a player or guest".
     */
    internal val `lambda$_46218359`: @Composable () -> Unit =
        {
            Text("Найти игрока или гостя")
        }

    internal val `lambda$2076813253`: @Composable RowScope.() -> Unit =
        {
            Text("Добавить гостя")
        }

    internal val `lambda$_1565135776`: @Composable RowScope.() -> Unit =
        {
            Text("Повторить состав")
        }

    internal val `lambda$_464704722`: @Composable RowScope.() -> Unit =
        {
            Text("Удалить")
        }
}
