/*
 * These are fixed Text labels held as object vals, so callers reuse one instance per label. The
 * RowScope ones suit button content slots.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object `ComposableSingletons$AndroidJudgeResultEditorsKt` {

    /**
     * This is the only label with its own font size, 20 sp, in place of the size Text would take
     * from LocalTextStyle.
     */
    internal val `lambda$1471787083`: @Composable RowScope.() -> Unit = {
        Text(text = "\u2715", fontSize = (20).sp)
    }

    internal val `lambda$1776194754`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
    }

    internal val `lambda$-297826048`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$-1806691158`: @Composable () -> Unit = {
        Text(text = "\u0418\u043c\u044f \u0438\u0433\u0440\u043e\u043a\u0430")
    }
}
