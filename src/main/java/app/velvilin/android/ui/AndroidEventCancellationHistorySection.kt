/*
 * Renders cancelled-event receipts for the cancellation model. The section shows receipts from the
 * model's visible group directly and hides the archived group behind a toggle. Each receipt
 * becomes a card that reads its cleanup status and sends actions back to the model: moving a
 * settled featured receipt to history, rechecking deletion, or rechecking with a true flag.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun AndroidEventCancellationHistorySection(
    model: AndroidEventCancellationModel,
) {
    val groups = model.receiptGroups
    // Returns before emitting anything when both groups are empty, so a model with no receipts
    // shows no header and no toggle.
    if (groups.visible.isEmpty() && groups.archived.isEmpty()) return
    // Held with remember rather than rememberSaveable, so the archive starts collapsed again
    // whenever the section leaves and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (groups.visible.isNotEmpty()) {
            Text(
                "Отменённые вечера",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            groups.visible.forEach { AndroidEventCancellationReceiptCard(model, it) }
        }
        if (groups.archived.isNotEmpty()) {
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.testTag("games.event.cleanup.history"),
            ) {
                // The collapsed label carries the archive size; three archived receipts read
                // "История отмен · 3".
                Text(
                    if (expanded) {
                        "Скрыть историю отмен"
                    } else {
                        "История отмен · ${groups.archived.size}"
                    },
                )
            }
            if (expanded) {
                // Archived receipts use the same card as visible ones, so they offer the same
                // refresh and retry actions.
                groups.archived.forEach { AndroidEventCancellationReceiptCard(model, it) }
            }
        }
    }
}

@Composable
internal fun AndroidEventCancellationReceiptCard(
    model: AndroidEventCancellationModel,
    receipt: EventCancellationReceipt,
) {
    val uriHandler = LocalUriHandler.current
    VelviLinCard(Modifier.testTag("games.event.cleanup.${receipt.eventId}")) {
        Text(
            text = "Вечер отменён",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(receipt.title)
        val cleanup = receipt.cleanup
        // A receipt without cleanup shows a fixed "not yet confirmed" message instead of cleanup's
        // message.
        val status = cleanup?.message ?: "Удаление публикаций пока не подтверждено."
        Text(
            text = status,
            modifier = Modifier.testTag("games.event.cleanup.status"),
        )
        cleanup?.platformLines?.forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
        cleanup?.problemLines?.forEach { problem ->
            Text(problem, style = MaterialTheme.typography.bodySmall)
        }
        // Adds one button per manual link, all with the same label, and each opens its own link
        // through the platform URI handler.
        cleanup?.manualLinks?.forEach { link ->
            TextButton(onClick = { uriHandler.openUri(link) }) {
                Text("Открыть публикацию VK")
            }
        }
        receipt.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // A settled receipt stays on top while it is the featured one, until it is moved to history.
        if (receipt.eventId == model.featuredReceiptId && isCancellationReceiptSettled(receipt)) {
            TextButton(onClick = { model.dismissCompletedReceipt(receipt.eventId) }) { Text("Убрать в историю") }
        }
        // The refresh button shows whenever cleanup is missing or not fully deleted, so a fully
        // deleted receipt has no refresh.
        if (cleanup == null || !cleanup.fullyDeleted) {
            TextButton(
                onClick = { model.refreshReceipt(receipt.eventId) },
                modifier = Modifier.testTag("games.event.cleanup.refresh"),
            ) {
                Text("Проверить удаление")
            }
        }
        // With a null cleanup, this button and the refresh button both appear, and the two differ
        // only in the true flag passed to refreshReceipt.
        if (cleanup == null ||
            cleanup.state in setOf("manual", "not_requested")
        ) {
            TextButton(
                onClick = {
                    model.refreshReceipt(receipt.eventId, true)
                },
                modifier = Modifier.testTag("games.event.cleanup.retry"),
            ) {
                Text("Разрешить повтор")
            }
        }
    }
}
