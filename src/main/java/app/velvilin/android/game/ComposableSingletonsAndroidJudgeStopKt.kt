/*
 * Holds fixed Compose lambdas with Russian text: a title asking who won, row labels for civilians
 * winning, mafia winning, a draw and cancel, plus an empty slot.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits no UI at all.
 */
internal val judgeStopEmptyContent: @Composable () -> Unit = {
}

internal val whoWonTitle: @Composable () -> Unit = {
        Text("Кто победил?")
}

internal val civiliansWonLabel: @Composable RowScope.() -> Unit = {
        Text("Победили мирные")
}

internal val mafiaWonLabel: @Composable RowScope.() -> Unit = {
        Text("Победила мафия")
}

internal val drawLabel: @Composable RowScope.() -> Unit = {
        Text("Ничья")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
}
