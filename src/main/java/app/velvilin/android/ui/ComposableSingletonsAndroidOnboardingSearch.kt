/*
 * Defines fixed composable lambdas that each draw one Russian-language Text; the RowScope one
 * needs a row receiver, while the LazyItemScope ones are invoked as lazy list item content.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Назад")
}

/**
 * Style and colour here are read from MaterialTheme during composition, so these texts follow
 * whatever theme encloses the caller.
 */
internal val searchTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Найди свой профиль",
        style = MaterialTheme.typography.headlineMedium,
    )
}

internal val nicknameHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Введи игровой ник",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val linkingText: @Composable LazyItemScope.() -> Unit = {
    Text("Связываем профиль")
}

internal val profileNotFound: @Composable LazyItemScope.() -> Unit = {
    Text("Профиль не найден. Проверь ник или продолжи без профиля.")
}
