/*
 * Holds fixed composable lambdas for the rating club history screen, each built once through
 * composableLambdaInstance with its own integer key and tracked set to false. None of them capture
 * state, so they can be reused on every recomposition. They supply the back-button label, a
 * loading bar, section headings, explanatory notes and empty placeholders as LazyItemScope,
 * RowScope or ColumnScope content. One list item nests another singleton's column content inside
 * HistoryCard.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Static composable lambdas shared by the rating club history screen.
internal object `ComposableSingletons$AndroidRatingClubHistoryKt` {
    /**
     * RowScope content, so it fits the row slot of a button-like container; the label reads "Back
     * to club".
     */
    internal var `lambda$-955880532`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -955880532,
        tracked = false
    ) @Composable { scope: RowScope ->
        Text(text = "Назад к клубу")
    } as @Composable RowScope.() -> Unit

    /**
     * Stretches the indeterminate progress bar to the list item's full width so loading fills the
     * row.
     */
    internal var `lambda$-121501938`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -121501938,
        tracked = false
    ) @Composable { scope: LazyItemScope -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) } as @Composable LazyItemScope.() -> Unit

    /**
     * Column body of the external-archive card. The title style marks it as the heading, and the
     * second Text explains what the archive leaves out.
     */
    internal var `lambda$611570198`: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        key = 611570198,
        tracked = false
    ) @Composable { scope: ColumnScope ->
        Text(
            text = "Опубликованный внешний архив",
            style = MaterialTheme.typography.titleMedium
        )
        // States that external results do not count toward the VelviLin rating and that closed
        // or incomplete tables are skipped.
        Text(text = "Внешние результаты не входят в рейтинг VelviLin. Закрытые и неполные таблицы пропущены.")
    } as @Composable ColumnScope.() -> Unit

    /**
     * Reads the column singleton above only when this item composes, so the card always shows that
     * shared title and note.
     */
    internal var `lambda$1206830271`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1206830271,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        HistoryCard(`lambda$611570198`)
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Heading for the recent-tournaments section, using the larger titleLarge style shared by all
     * section headings here.
     */
    internal var `lambda$1447695718`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1447695718,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        Text(
            text = "Свежие турниры",
            style = MaterialTheme.typography.titleLarge
        )
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Heading and note for per-year ratings are emitted in one item, so the note always directly
     * follows the heading.
     */
    internal var `lambda$514213302`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 514213302,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        Text(
            text = "Рейтинги по годам",
            style = MaterialTheme.typography.titleLarge
        )
        // Warns that totals from different rating systems are shown separately and never added
        // together.
        Text(text = "Отдельные итоговые таблицы — значения разных систем не суммируются.")
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Several items below also call HistoryEmpty, but each has its own key, so each list slot
     * keeps a distinct instance.
     */
    internal var `lambda$1538220219`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1538220219,
        tracked = false
    ) @Composable { scope: LazyItemScope -> HistoryEmpty() } as @Composable LazyItemScope.() -> Unit

    internal var `lambda$-809016644`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -809016644,
        tracked = false
    ) @Composable { scope: LazyItemScope -> HistoryEmpty() } as @Composable LazyItemScope.() -> Unit

    /**
     * Shown when the server returned only part of the player list, pointing readers to the website
     * for the rest.
     */
    internal var `lambda$-321249572`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -321249572,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        Text(text = "Сервер вернул часть списка. Для остальных игроков откройте сайт.")
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Heading for the club's tournament list.
     */
    internal var `lambda$114706872`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 114706872,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        Text(
            text = "Турниры клуба",
            style = MaterialTheme.typography.titleLarge
        )
    } as @Composable LazyItemScope.() -> Unit

    internal var `lambda$1138713789`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1138713789,
        tracked = false
    ) @Composable { scope: LazyItemScope -> HistoryEmpty() } as @Composable LazyItemScope.() -> Unit

    /**
     * Heading for the winners and nominees section.
     */
    internal var `lambda$2062437305`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 2062437305,
        tracked = false
    ) @Composable { scope: LazyItemScope ->
        Text(
            text = "Победители и номинанты",
            style = MaterialTheme.typography.titleLarge
        )
    } as @Composable LazyItemScope.() -> Unit

    /**
     * Empty placeholder reused for the winners and nominees section, with its own key.
     */
    internal var `lambda$-1208523074`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1208523074,
        tracked = false
    ) @Composable { scope: LazyItemScope -> HistoryEmpty() } as @Composable LazyItemScope.() -> Unit
}
