/*
 * Draws a small status icon for the sync state of the home screen's data and, when it is tapped, a
 * dialog that explains that state. The status is mapped twice. It first sets the icon, the
 * accessibility label and the tint. Only while the dialog is open does it set the dialog's title,
 * body text and data-source line. A remembered boolean tracks whether the dialog is open: the icon
 * sets it, and closing, dismissing or retrying clears it. The optional updatedAt string and retry
 * callback only add a date line and a retry button to the dialog.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvilin.client.playerProgress.PlayerHomeSyncStatus

@Composable
fun AndroidHomeSyncIndicator(
    status: PlayerHomeSyncStatus,
    updatedAt: String? = null,
    retry: (() -> Unit)? = null,
) {
    val (icon, label, tint) = when (status) {
        // HIDDEN returns before any state is remembered or anything is drawn, so the composable
        // emits nothing for that status.
        PlayerHomeSyncStatus.HIDDEN -> return
        PlayerHomeSyncStatus.REFRESHING -> Triple(Icons.Default.Refresh, "Обновление результатов", velviLinBlue)
        PlayerHomeSyncStatus.UPDATED -> Triple(Icons.Default.CheckCircle, "Результаты обновлены", velviLinSupportTeal)
        PlayerHomeSyncStatus.SAVED -> Triple(Icons.Default.Schedule, "Сохранённые результаты", MaterialTheme.colorScheme.onSurfaceVariant)
        PlayerHomeSyncStatus.OFFLINE -> Triple(Icons.Default.WifiOff, "Нет подключения. Показаны сохранённые результаты", MaterialTheme.colorScheme.onSurfaceVariant)
        PlayerHomeSyncStatus.UNAVAILABLE -> Triple(Icons.Default.HelpOutline, "Нет актуальных данных", MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Kept with remember rather than rememberSaveable, so the open dialog survives recomposition
    // but not a configuration change or a return after leaving composition.
    var showDetails by remember { mutableStateOf(false) }

    // The label becomes the semantics content description, so screen readers announce the status
    // text that sighted users read only from the icon. The test tag lets UI tests find the button.
    VelviLinReferenceIconButton(
        icon = icon,
        onClick = { showDetails = true },
        modifier = Modifier
            .testTag("home.sync.status")
            .semantics { contentDescription = label },
        tint = tint,
        size = 24.dp,
        touchSize = 14.dp,
    )

    if (showDetails) {
        // HIDDEN cannot reach this point because it returned earlier, so the else branch in
        // practice covers only UNAVAILABLE, which gets the not-yet-loaded wording.
        val (title, text, source) = when (status) {
            PlayerHomeSyncStatus.REFRESHING -> Triple(
                "Проверяем обновления",
                "Проверяем новые результаты. Сохранённые данные остаются на экране.",
                "Источник · VelviLin",
            )
            PlayerHomeSyncStatus.UPDATED -> Triple(
                "Обновлено",
                "Последний запрос к серверу выполнен успешно. Дата ниже относится к самим данным.",
                "Источник · VelviLin",
            )
            PlayerHomeSyncStatus.SAVED -> Triple(
                "Сохранённые данные",
                "Показаны сохранённые результаты. Обновление ещё не подтверждено.",
                "Сохранено на устройстве",
            )
            PlayerHomeSyncStatus.OFFLINE -> Triple(
                "Нет сети",
                "Сохранённые результаты доступны без интернета.",
                "Сохранено на устройстве",
            )
            else -> Triple(
                "Данные ещё не загружены",
                "Результаты появятся после первой успешной загрузки.",
                "Источник · VelviLin",
            )
        }
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("Закрыть") } },
            modifier = Modifier.testTag("home.data.syncDetails"),
            dismissButton = {
                retry?.let {
                    // Shown only when a retry callback was passed. It clears showDetails before
                    // calling the callback, so the dialog closes even if the retry at once changes
                    // the status to REFRESHING.
                    TextButton(
                        modifier = Modifier.testTag("home.retry"),
                        onClick = { showDetails = false; it() },
                    ) { Text("Повторить") }
                }
            },
            title = { Text(title, style = VelviLinReferenceType.headline) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(text, style = VelviLinReferenceType.subheadline)
                    Text(source, style = VelviLinReferenceType.caption)
                    // The date line is added for any status whenever updatedAt is non-null, with
                    // the raw string passed through formatProgressDate first. When it is null, the
                    // dialog shows only the text and source lines.
                    updatedAt?.let {
                        Text(
                            "Данные на ${formatProgressDate(it)}",
                            modifier = Modifier.testTag("home.data.updatedAt"),
                            style = VelviLinReferenceType.caption,
                        )
                    }
                }
            },
        )
    }
}
