/*
 * Each val on this object is a composable lambda that renders one Text with a fixed label and
 * reads no state or parameters. Because each lambda is a val on an object, every caller gets the
 * same instance on every recomposition instead of a new lambda. The lambdas with a RowScope
 * receiver match the content slot of Material3 buttons. The ones without a receiver fit slots that
 * take plain composable content. Call order does not matter.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$AndroidJudgePreparedLineupsSectionKt` {

    internal val `lambda$663724765`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0433\u0440\u044b")
    }

    internal val `lambda$401856031`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    /**
     * This one has no RowScope receiver, so it cannot be passed where button row content is
     * expected.
     */
    internal val `lambda$-363259976`: @Composable () -> Unit = {
        Text(text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0438\u0433\u0440\u0443")
    }

    internal val `lambda$2052139759`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0421\u043e\u0441\u0442\u0430\u0432")
    }

    internal val `lambda$1911877856`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c")
    }

    internal val `lambda$-1402338658`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$1146761849`: @Composable () -> Unit = {
        Text(text = "\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u043e\u0441\u0442\u0430\u0432?")
    }

    /**
     * This label is the longest here, and since Text is given no maxLines it wraps onto as many
     * lines as needed.
     */
    internal val `lambda$-510346408`: @Composable () -> Unit = {
        Text(text = "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0430\u044f \u0440\u0430\u0441\u0441\u0430\u0434\u043a\u0430 \u0437\u0430\u043c\u0435\u043d\u0438\u0442 \u043d\u0435\u0437\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u044b\u0439 \u0441\u043e\u0441\u0442\u0430\u0432 \u0441\u0442\u043e\u043b\u0430.")
    }
}
