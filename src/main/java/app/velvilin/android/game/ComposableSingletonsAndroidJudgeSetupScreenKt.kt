/*
 * Holds fixed button contents as composable lambdas, each drawing text in the caller's button row.
 * They read no state, so a screen can pass the same instance on every recomposition.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.velvilin.android.ui.VelviLinReferenceType

/**
 * Button contents shared by the judge setup screen.
 */
internal object `ComposableSingletons$AndroidJudgeSetupScreenKt` {
    /**
     * Only the text and the systemSubheadline style differ from Text's defaults; every other
     * argument is spelled out at its default value.
     */
    internal val `lambda$666941228`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = """Назад""", modifier = androidx.compose.ui.Modifier, color = androidx.compose.ui.graphics.Color.Unspecified, fontSize = androidx.compose.ui.unit.TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified, overflow = androidx.compose.ui.text.style.TextOverflow.Clip, softWrap = true, maxLines = Int.MAX_VALUE, minLines = 1, onTextLayout = null, style = VelviLinReferenceType.systemSubheadline)
    }
    /**
     * Same label as the next value; no style is passed, so both take the theme's current text
     * style.
     */
    internal val `lambda$308194151`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = """Попробовать стол""")
    }
    internal val `lambda$461633152`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = """Попробовать стол""")
    }
}
