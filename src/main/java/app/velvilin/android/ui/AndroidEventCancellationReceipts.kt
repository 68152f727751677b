/*
 * Fixed composable row contents, each drawing one Russian text label, kept as top-level values so
 * call sites reuse one lambda instance.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches Material3 Button content slots, so each value can be passed
 * directly as button content.
 */
private val openPublicationLambda: @Composable RowScope.() -> Unit = {
    Text("Открыть публикацию")
}

private val saveHistoryLambda: @Composable RowScope.() -> Unit = {
    Text("Сохранить историю")
}

private val checkDeleteLambda: @Composable RowScope.() -> Unit = {
    Text("Проверить удаление")
}

private val repeatDeleteLambda: @Composable RowScope.() -> Unit = {
    Text("Повторить удаление")
}

private val removeFromHistoryLambda: @Composable RowScope.() -> Unit = {
    Text("Убрать в историю")
}
