/*
 * Renders the avatar controls for a profile. A button opens the system photo picker and uploads
 * the chosen image, a delete icon asks for confirmation before removing the avatar, and text lines
 * show progress and errors. A controller built per session token does the upload and delete work
 * on this composition's coroutine scope. It exposes busy and error state that disables every
 * button while a request runs. A picker result reaches only the controller that was current when
 * the picker opened, and each controller is closed when it is replaced or leaves composition.
 */
package app.velvilin.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidProfileEditController
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidProfileAvatarActions(
    session: AndroidSession,
    onSaved: (AndroidSession) -> Unit,
    onAuthenticationRejected: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val coroutineScope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived controller always call the latest callbacks passed
    // in, not the ones captured when it was built.
    val currentOnSaved by rememberUpdatedState(onSaved)
    val currentOnAuthenticationRejected by rememberUpdatedState(onAuthenticationRejected)
    // Keyed on the token and scope, so a new session token builds a fresh controller bound to that
    // session.
    val controller = remember(
        session.token,
        coroutineScope,
    ) {
        AndroidProfileEditController(
            context = applicationContext,
            session = session,
            scope = coroutineScope,
            onSaved = { currentOnSaved(it) },
            onAuthenticationRejected = { currentOnAuthenticationRejected(it) },
        )
    }
    // Closes the previous controller whenever the key changes, and the current one when this
    // composable leaves composition.
    DisposableEffect(controller) {
        onDispose { controller.close() }
    }
    // Keyed on the token so a confirmation left open resets to hidden when the session changes.
    val deleteConfirmation = remember(session.token) {
        mutableStateOf(false)
    }
    // Records which controller launched the picker. Plain remember keeps it across token changes,
    // so the result callback can tell whether the session changed while the picker was open.
    val requestedController = remember { mutableStateOf<AndroidProfileEditController?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        val pending = requestedController.value
        requestedController.value = null
        // A null uri means the picker was cancelled. Example: the picker opens under token A and
        // the token then changes to B; pending is A's controller and controller is B's, so the
        // image is dropped instead of uploaded to the wrong session.
        if (uri != null && pending === controller) {
            controller.upload(uri)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = {
                requestedController.value = controller
                launcher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            enabled = !controller.busy,
            modifier = Modifier.testTag("profile.avatar.choose"),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = velviLinBlue.copy(alpha = 0.88f),
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // A blank URL counts as no avatar, so the label offers to set one rather than change
            // it.
            Text(
                text = if (session.avatarUrl.isBlank()) {
                    "Установить аватарку"
                } else {
                    "Изменить аватарку"
                },
                style = VelviLinReferenceType.systemCaption.copy(fontWeight = FontWeight.Bold),
            )
        }
        // Delete is offered only when an avatar exists to remove.
        if (session.avatarUrl.isNotBlank()) {
            IconButton(
                onClick = { deleteConfirmation.value = true },
                enabled = !controller.busy,
                modifier = Modifier.testTag("profile.avatar.delete"),
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Удалить аватарку")
            }
        }
    }
    // Busy drives this progress line and the enabled state of every button, so at most one request
    // is started from these controls at a time.
    if (controller.busy) {
        Text(
            text = "Обновляем фото…",
            modifier = Modifier.testTag("profile.avatar.loading"),
        )
    }
    // Shows the controller's last error message, if any, below the controls.
    controller.error?.let { message ->
        Text(
            text = message,
            modifier = Modifier.testTag("profile.avatar.message"),
        )
    }
    if (deleteConfirmation.value) {
        // Confirming hides the dialog first and then starts the delete, so the dialog never stays
        // open behind the busy state.
        AlertDialog(
            onDismissRequest = {
                if (!controller.busy) {
                    deleteConfirmation.value = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteConfirmation.value = false
                        controller.deleteAvatar()
                    },
                    enabled = !controller.busy,
                    modifier = Modifier.testTag("profile.avatar.delete.confirm"),
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteConfirmation.value = false },
                    enabled = !controller.busy,
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить аватарку?") },
            text = {
                Text("После удаления будет показана стандартная аватарка.")
            },
        )
    }
}
