/*
 * Renders the cancellation flow for one upcoming event and the receipt card shown afterwards, with
 * every visible element driven by an AndroidEventCancellationModel. The controls composable asks
 * the model to prepare whenever the event or session changes. It then shows a progress line, an
 * error with a retry, and the cancel button, followed by a confirmation dialog while the model is
 * confirming. In that dialog the confirm slot keeps the event and the dismiss slot performs the
 * cancellation. The receipt card reports cleanup results and calls back into the same model to
 * refresh or allow a retry.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidEventCancellationControls(
    model: AndroidEventCancellationModel,
    event: AndroidUpcomingEvent,
    session: AndroidSession?,
) {
    // The keys cover every event and session field that prepare receives. Editing the event,
    // switching user or changing club roles therefore restarts the effect, which cancels the
    // previous block and runs prepare again.
    LaunchedEffect(
        event.id,
        event.clubId,
        event.title,
        event.scheduledAt,
        event.status,
        session?.userId,
        session?.clubRoles,
    ) {
        model.prepare(event, session)
    }
    // Nothing in this column renders unless the model reports a management role, whereas the
    // dialog below is gated only by confirming.
    if (model.hasManagementRole) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.checkingAccess) {
                Text("Проверяем права на вечер")
            }
            model.error?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("games.event.cancel.error"),
                )
                // Retry calls prepare directly on click, outside the LaunchedEffect, so it runs
                // without any key change.
                TextButton(onClick = { model.prepare(event, session) }) {
                    Text("Повторить")
                }
            }
            // While cancelling, the button stays visible but disabled, which blocks a second
            // confirm.
            if (model.canCancel) {
                TextButton(
                    onClick = model::confirm,
                    enabled = !model.cancelling,
                    modifier = Modifier.testTag("games.event.cancel"),
                ) {
                    Text("Вечер не состоится")
                }
            }
        }
    }

    // Because the dialog depends only on confirming, it can appear even when hasManagementRole is
    // false. Its cancel button also needs canCancel and no cancel in progress. Leaving needs only
    // that no cancel is in progress.
    if (model.confirming) {
        // Since remember is scoped to this branch, each opening of the dialog gets a fresh
        // requester.
        val leaveFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = model::leave,
            modifier = Modifier.testTag("games.event.cancel.confirmation"),
            title = { Text("Отменить вечер?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(event.title, style = MaterialTheme.typography.titleMedium)
                    Text(formatEventWhen(event.scheduledAt, event.timezone))
                    Text(
                        "Вечер исчезнет из календаря, запись закроется. " +
                            "Начнём удалять созданные VelviLin публикации " +
                            "и комментарии под удаляемыми постами VK. " +
                            "Сохранённые игры и результаты останутся.",
                    )
                    if (model.cancelling) {
                        Text("Отменяем вечер")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.leave()
                    },
                    enabled = !model.cancelling,
                    modifier = Modifier
                        .focusRequester(leaveFocus)
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.key == Key.Enter &&
                                keyEvent.type == KeyEventType.KeyUp
                            ) {
                                // Only the KeyUp of Enter is consumed, so leave runs once per
                                // press. Other keys return false and keep their default handling.
                                model.leave()
                                true
                            } else {
                                false
                            }
                        }
                        .testTag("games.event.cancel.leave"),
                ) {
                    // Focus the safe choice once the dialog has been laid out
                    LaunchedEffect(Unit) {
                        // Waiting one frame lets the focusRequester modifier attach first, because
                        // requestFocus on a requester that is not yet bound to a node fails.
                        withFrameNanos { }
                        leaveFocus.requestFocus()
                    }
                    Text("Оставить вечер")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { model.cancelConfirmed() },
                    enabled = !model.cancelling && model.canCancel,
                    modifier = Modifier.testTag("games.event.cancel.confirm"),
                ) {
                    Text("Вечер не состоится")
                }
            },
        )
    }
}

/**
 * Shows one receipt: the title, the cleanup message or a fallback, per-platform and problem lines,
 * one button per manual link, and refresh actions that pass the receipt's eventId to
 * refreshReceipt.
 */
@Composable
fun AndroidEventCancellationReceiptCard(
    model: AndroidEventCancellationModel,
    receipt: EventCancellationReceipt,
) {
    val uriHandler = LocalUriHandler.current
    // Including eventId in the tag keeps several receipt cards distinguishable in tests.
    VelviLinCard(Modifier.testTag("games.event.cleanup.${receipt.eventId}")) {
        Text(
            text = "Вечер отменён",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(receipt.title)
        val cleanup = receipt.cleanup
        // A null cleanup means no cleanup report exists yet, so the text falls back to a notice
        // that deletion is unconfirmed.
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
        // Each manual link gets its own identically labelled button that opens that URI through
        // the platform URI handler.
        cleanup?.manualLinks?.forEach { link ->
            TextButton(onClick = { uriHandler.openUri(link) }) {
                Text("Открыть публикацию VK")
            }
        }
        receipt.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Refresh stays offered until cleanup reports fullyDeleted, including when no cleanup
        // exists yet.
        if (cleanup == null || !cleanup.fullyDeleted) {
            TextButton(
                onClick = { model.refreshReceipt(receipt.eventId) },
                modifier = Modifier.testTag("games.event.cleanup.refresh"),
            ) {
                Text("Проверить удаление")
            }
        }
        // Retry passes true to refreshReceipt and appears only with no cleanup or a state of
        // "manual" or "not_requested". With a null cleanup both buttons show, and a "manual" state
        // with fullyDeleted false also shows both.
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
