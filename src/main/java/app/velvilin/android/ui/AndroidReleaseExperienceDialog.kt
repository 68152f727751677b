/*
 * Shows a release dialog for one presentation and picks its title, body and buttons from the
 * presentation's kind. Whether it blocks comes from AndroidReleasePlanner.canDismiss. A blocking
 * dialog ignores outside taps, adds a compatibility notice and has no "later" button, so only the
 * update action is left. Update buttons pass payload.storeUrl to onOpenUpdate, and every dismiss
 * path calls onDismiss.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.release.AndroidReleasePlanner
import app.velvilin.android.release.AndroidReleasePresentation
import app.velvilin.android.release.AndroidReleasePresentationKind

@Composable
fun AndroidReleaseExperienceDialog(
    presentation: AndroidReleasePresentation,
    onOpenUpdate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val blocking = !AndroidReleasePlanner.canDismiss(presentation.kind)
    AlertDialog(
        modifier = Modifier.testTag("release.dialog"),
        // A blocking dialog cannot be dismissed from outside.
        onDismissRequest = { if (!blocking) onDismiss() },
        title = {
            Text(
                text = when (presentation.kind) {
                    // Because this when is used as an expression, it must cover every kind, so a
                    // new kind needs its own title here.
                    AndroidReleasePresentationKind.SoftUpdate -> "Доступно обновление"
                    AndroidReleasePresentationKind.ForceUpdate -> "Нужно обновить приложение"
                    AndroidReleasePresentationKind.WhatsNew -> "Что нового"
                },
                modifier = Modifier.testTag("release.title"),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each note shows as a title, a body and then a 10dp gap. An empty notes list
                // leaves only the blocking notice, if there is one.
                presentation.payload.notes.forEach { note ->
                    Text(note.title, style = MaterialTheme.typography.titleMedium)
                    Text(note.body)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                }
                // This notice comes after all the notes and appears only when canDismiss is false.
                if (blocking) Text("Эта версия больше не совместима с сервисом.")
            }
        },
        confirmButton = {
            if (presentation.kind == AndroidReleasePresentationKind.WhatsNew) {
                // WhatsNew gets only an acknowledgement button. It reuses the release.dismiss tag
                // and offers no store link.
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("release.dismiss")) { Text("Понятно") }
            } else {
                // SoftUpdate and ForceUpdate both land here. This button never calls onDismiss
                // itself.
                TextButton(
                    onClick = { onOpenUpdate(presentation.payload.storeUrl) },
                    modifier = Modifier.testTag("release.update"),
                ) { Text("Обновить") }
            }
        },
        dismissButton = if (!blocking && presentation.kind != AndroidReleasePresentationKind.WhatsNew) {
            { TextButton(onClick = onDismiss, modifier = Modifier.testTag("release.dismiss")) { Text("Позже") } }
        } else null,
    )
}
