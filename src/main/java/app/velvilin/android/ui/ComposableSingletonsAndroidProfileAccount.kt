/*
 * Supplies fixed Russian texts for confirming account deletion: the receiver-less lambdas fit
 * plain title and body slots, while the RowScope ones serve as delete, cancel and back labels.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteAccountQuestion: @Composable () -> Unit = {
    Text("Удалить аккаунт?")
}

internal val deleteAccountWarning: @Composable () -> Unit = {
    Text("Все данные профиля VelviLin будут удалены.")
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val profileAccountBackLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
}
