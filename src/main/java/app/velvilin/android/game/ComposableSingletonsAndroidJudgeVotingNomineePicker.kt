/*
 * Holds fixed Compose text for a confirmation dialog about changing the voting candidates: the
 * title asks whether to reset votes, the body says votes already given are cleared so the voting
 * is recounted for the new candidate set, and button labels offer keeping things as they are,
 * changing and resetting, or cancelling.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AndroidJudgeVotingNomineePickerKt` {
    internal val `lambda$213031351`: @Composable () -> Unit =
        {
            Text(text = "Уже распределённые голоса будут сброшены, чтобы пересчитать голосование по новому составу кандидатов.")
        }

    internal val `lambda$_1472868584`: @Composable () -> Unit =
        {
            Text(text = "Сбросить голоса?")
        }

    internal val `lambda$2128377469`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Оставить как есть")
        }

    internal val `lambda$_1243422401`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Изменить и сбросить")
        }

    internal val `lambda$1698311859`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Отмена")
        }
}
