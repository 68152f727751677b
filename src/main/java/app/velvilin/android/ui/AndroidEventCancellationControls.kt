/*
 * Renders the event-cancellation controls and their confirmation dialog, with all state held in
 * AndroidEventCancellationModel. The outer composable asks the model to prepare whenever the event
 * or session details change. It shows the access-check status, an error with a retry button, and a
 * cancel button, each according to the model's flags. While the model reports confirming, a dialog
 * lists the consequences and offers two actions: leave, which takes focus first, or
 * cancelConfirmed.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.session.AndroidSession

@Composable
internal fun AndroidEventCancellationControls(
    model: AndroidEventCancellationModel,
    event: AndroidUpcomingEvent,
    session: AndroidSession?,
) {
    // Every listed key restarts the effect when it changes, so prepare runs on first composition
    // and again after any change to these event fields or the session's user or roles. A null
    // session makes both session keys null, and signing in then counts as a change.
    LaunchedEffect(event.id, event.clubId, event.title, event.scheduledAt, event.status, session?.userId, session?.clubRoles) { model.prepare(event, session) }
    // The whole column, including errors and retry, stays hidden unless the model reports a
    // management role.
    if (model.hasManagementRole) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.checkingAccess) Text("Проверяем права на вечер")
            model.error?.let { error ->
                Text(error, modifier = Modifier.testTag("games.event.cancel.error"), color = MaterialTheme.colorScheme.error)
                // Retry calls prepare directly with the current event and session, because the
                // effect above only reruns when one of its keys changes.
                TextButton(onClick = { model.prepare(event, session) }) { Text("Повторить проверку") }
            }
            // The button is enabled only while no cancellation is in progress.
            if (model.canCancel) TextButton(onClick = model::confirm, modifier = Modifier.testTag("games.event.cancel"), enabled = !model.cancelling) { Text("Отменить вечер") }
        }
    }
    // The dialog sits outside the role check, so it shows whenever confirming is true, even if
    // hasManagementRole has since turned false.
    if (model.confirming) AndroidEventCancellationConfirmation(model, event)
}

@Composable
private fun AndroidEventCancellationConfirmation(model: AndroidEventCancellationModel, event: AndroidUpcomingEvent) {
    // The requester is remembered so the same instance stays attached to the leave button across
    // recompositions.
    val leaveFocusRequester = remember { FocusRequester() }
    // Back presses and outside taps route to leave, just like the leave button. Turning off the
    // platform default width lets the Surface's own width limits apply.
    Dialog(onDismissRequest = model::leave, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(horizontal = 24.dp).widthIn(max = 390.dp).fillMaxWidth().heightIn(max = 720.dp).testTag("games.event.cancel.confirmation"),
            shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // A weight with fill set to false lets this scrolling block shrink once the 720dp
                // height cap is reached. The button column then keeps its full size instead of
                // being pushed out of view.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Text("Отменить вечер?", style = MaterialTheme.typography.headlineSmall)
                    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(event.title, style = MaterialTheme.typography.titleMedium)
                            Text(formatEventWhen(event.scheduledAt, event.timezone), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    CancellationConsequence(Icons.Filled.Lock, "Запись закроется", "Вечер исчезнет из календаря.", MaterialTheme.colorScheme.onSurfaceVariant)
                    CancellationConsequence(Icons.Filled.Delete, "Удаление публикаций", "Начнём удалять объявления VelviLin и комментарии под её постами VK.", MaterialTheme.colorScheme.error)
                    CancellationConsequence(Icons.Filled.CheckCircle, "Результаты сохранятся", "Сыгранные игры и история останутся.", Color(0xFF65D6A4))
                }
                // This progress line sits outside the scrolling block, so it stays visible next to
                // the buttons.
                if (model.cancelling) Text("Отменяем вечер")
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = model::leave, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).focusRequester(leaveFocusRequester).onPreviewKeyEvent { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyUp) { model.leave(); true } else false
                        }.testTag("games.event.cancel.leave"),
                        enabled = !model.cancelling, shape = RoundedCornerShape(14.dp),
                    ) {
                        // The Unit key runs this once each time the button content enters
                        // composition, which happens each time the dialog opens.
                        LaunchedEffect(Unit) {
                            // Wait one frame so the button is attached before it takes focus.
                            withFrameNanos {}
                            leaveFocusRequester.requestFocus()
                        }
                        Text("Оставить вечер")
                    }
                    OutlinedButton(
                        onClick = model::cancelConfirmed, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("games.event.cancel.confirm"),
                        enabled = !model.cancelling && model.canCancel, shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = if (model.cancelling) 0.20f else 0.45f)),
                    ) { Text("Отменить вечер", color = MaterialTheme.colorScheme.error.copy(alpha = if (model.cancelling) 0.38f else 1f)) }
                }
            }
        }
    }
}

@Composable
private fun CancellationConsequence(icon: ImageVector, title: String, detail: String, tone: Color) {
    // Top alignment keeps the icon level with the title when the detail text wraps onto more
    // lines.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The icon has a null content description, so accessibility services skip it and the title
        // text carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tone)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
