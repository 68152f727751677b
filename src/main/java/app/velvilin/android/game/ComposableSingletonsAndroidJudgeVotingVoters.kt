/*
 * Holds three fixed Russian labels, meaning close, clear and save-and-return, as composable
 * RowScope lambdas.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeVotersLambda: @Composable() (RowScope.() -> Unit) =
    { Text("Закрыть") }

internal val clearVotersLambda: @Composable() (RowScope.() -> Unit) =
    { Text("Очистить") }

/**
 * The RowScope receiver fits content slots such as a Material 3 Button's.
 */
internal val saveAndReturnVotersLambda: @Composable() (RowScope.() -> Unit) =
    { Text("Сохранить и вернуться к списку") }
