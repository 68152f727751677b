/*
 * Top-level composable lambdas that draw fixed Russian-language texts and a back-arrow icon, built
 * once and passed as slot content to screens.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The "Назад" string is the icon's content description, which accessibility services read aloud.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}

internal val cancelTableQuestionText: @Composable () -> Unit = {
    Text("Отменить собираемый стол?")
}

internal val participantsCannotConfirmText: @Composable () -> Unit = {
    Text("Участники больше не смогут подтвердить участие.")
}

/**
 * The RowScope receiver matches button content slots, which lay out their children in a Row; the
 * receiver-less lambdas fit title and label slots instead.
 */
internal val cancelTableButtonText: @Composable RowScope.() -> Unit = {
    Text("Отменить стол")
}

internal val stayButtonText: @Composable RowScope.() -> Unit = {
    Text("Оставить")
}

internal val newTableTitle: @Composable () -> Unit = {
    Text("Новый стол")
}

internal val nameLabel: @Composable () -> Unit = {
    Text("Название")
}

internal val commentLabel: @Composable () -> Unit = {
    Text("Комментарий, необязательно")
}

internal val dismissButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
