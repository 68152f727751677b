/*
 * Keeps fixed Compose content for a games live feed as shared lambdas built once, so every
 * recomposition reuses the same instance: a back-to-games label and three placeholder cards for
 * lazy-list items.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "TestFunctionName")
object `ComposableSingletons$AndroidGamesLiveFeedKt` {
    internal val `lambda$924842791`: @Composable RowScope.() -> Unit = {
        Text(text = "Назад к играм")
    }

    /**
     * Placeholder card shown while the protocol is still loading.
     */
    internal val `lambda$-228651316`: @Composable LazyItemScope.() -> Unit = {
        EmptyInfoCard(
            title = "Эфир",
            message = "Загружаем протокол.",
        )
    }

    internal val `lambda$1595666888`: @Composable LazyItemScope.() -> Unit = {
        EmptyInfoCard(
            title = "Событий пока нет",
            message = "Как только судья выполнит действие, оно появится в ленте.",
        )
    }

    /**
     * Unlike the empty-feed card, this covers events that exist but all fall outside the chosen
     * type filter.
     */
    internal val `lambda$1035198404`: @Composable LazyItemScope.() -> Unit = {
        EmptyInfoCard(
            title = "Нет событий в фильтре",
            message = "Выбери другой тип событий или вернись ко всем.",
        )
    }
}
