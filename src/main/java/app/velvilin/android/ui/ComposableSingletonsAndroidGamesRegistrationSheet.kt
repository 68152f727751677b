/*
 * Shared Compose content for a confirmation asking whether to cancel a registration, with one
 * label that confirms the cancellation and one that keeps the registration.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "TestFunctionName")
object `ComposableSingletons$AndroidGamesRegistrationSheetKt` {
    internal val `lambda$1545823801`: @Composable RowScope.() -> Unit = {
        Text(text = "Да, отменить запись")
    }

    internal val `lambda$-2143368713`: @Composable RowScope.() -> Unit = {
        Text(text = "Оставить")
    }

    internal val `lambda$-835762478`: @Composable () -> Unit = {
        Text(text = "Отменить запись?")
    }
}
