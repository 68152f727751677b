/*
 * Supplies fixed button contents for the judge setup sections as composable lambdas run in the
 * caller's RowScope. The first stacks a title over a subtitle in a full-width column, and the
 * second is a single label. Neither reads state, so one instance serves every call.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.VelviLinReferenceType

/**
 * Button contents shared by the judge setup sections.
 */
internal object `ComposableSingletons$AndroidJudgeSetupSectionsKt` {
    /**
     * The column fills the row's width and is padded 8dp on each side. Its two lines sit 4dp apart
     * and align to the start edge.
     */
    internal val `lambda$_316849929`: @Composable RowScope.() -> Unit = {
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp), horizontalAlignment = androidx.compose.ui.Alignment.Start) {
            // The headline uses the onSurface colour, so it reads as the primary text on the
            // button.
            androidx.compose.material3.Text(text = """Демо и другие игры""", modifier = androidx.compose.ui.Modifier, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface, fontSize = androidx.compose.ui.unit.TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified, overflow = androidx.compose.ui.text.style.TextOverflow.Clip, softWrap = true, maxLines = Int.MAX_VALUE, minLines = 1, onTextLayout = null, style = VelviLinReferenceType.systemHeadline)

            // The footnote uses onSurfaceVariant to read as secondary text. It keeps softWrap on
            // and maxLines unbounded, so long text wraps.
            androidx.compose.material3.Text(text = """Подготовленные игры""", modifier = androidx.compose.ui.Modifier, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = androidx.compose.ui.unit.TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified, overflow = androidx.compose.ui.text.style.TextOverflow.Clip, softWrap = true, maxLines = Int.MAX_VALUE, minLines = 1, onTextLayout = null, style = VelviLinReferenceType.systemFootnote)
        }
    }
    /**
     * This label passes no style, so it takes the theme's current text style.
     */
    internal val `lambda$_1017708526`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = """Открыть демо-стол""")
    }
}
