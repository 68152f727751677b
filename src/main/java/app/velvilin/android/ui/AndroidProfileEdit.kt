/*
 * Renders a profile-editing form and connects it to a controller that saves the profile and
 * uploads or deletes the avatar. AndroidProfileEdit builds one controller per session token and
 * coroutine scope, closes it when it is replaced or leaves composition, and passes it to
 * AndroidProfileEditContent. The content keeps nickname and city as local saveable state and reads
 * busy and error from the controller on each recomposition. Avatar selection goes through the
 * system photo picker, and a picked image is uploaded only if the controller that opened the
 * picker is still the current one.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidProfileEditController
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidProfileEdit(
    session: AndroidSession,
    onSaved: (AndroidSession) -> Unit,
    onAuthenticationRejected: () -> Unit = {},
    onBack: () -> Unit = {},
    showBackButton: Boolean = true
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The controller outlives recompositions, so it calls through this holder to reach the latest
    // onSaved the caller passed, not the one captured when it was built.
    val currentOnSaved by rememberUpdatedState(onSaved)
    // A new token or scope builds a new controller; the old one is closed by the DisposableEffect
    // below.
    val controller = remember(session.token, coroutineScope) {
        AndroidProfileEditController(
            context = context,
            session = session,
            scope = coroutineScope,
            onSaved = { currentOnSaved(it) },
            onAuthenticationRejected = { onAuthenticationRejected() }
        )
    }
    // onDispose runs when the controller key changes or the screen leaves composition, so each
    // replaced or departing controller is closed.
    DisposableEffect(controller) { onDispose { controller.close() } }
    AndroidProfileEditContent(session, controller, onBack, showBackButton)
}

@Composable
fun AndroidProfileEditContent(
    session: AndroidSession,
    controller: AndroidProfileEditController,
    onBack: () -> Unit = {},
    showBackButton: Boolean = true
) {
    // Keyed by userId: another user resets both fields to the session values, while the same user
    // keeps unsaved edits across configuration changes.
    var nickname by rememberSaveable(session.userId) { mutableStateOf(session.nickname) }
    var city by rememberSaveable(session.userId) {
        // A literal "null" city is treated as missing.
        mutableStateOf(session.city.takeUnless { it == "null" }.orEmpty())
    }
    val busy = controller.busy
    val error = controller.error
    // Plain remember, so a pending pick target is not restored after recreation.
    var uploadTarget by remember { mutableStateOf<AndroidProfileEditController?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            val target = uploadTarget
            uploadTarget = null
            if (uri != null && target === controller) {
                // The identity check drops a result that arrives after the controller was
                // replaced, such as a token change while the picker was open; a cancelled pick
                // yields a null uri and does nothing.
                controller.upload(uri)
            }
        }
    )
    BackHandler(enabled = false, onBack = onBack)
    if (showBackButton) {
        TextButton(
            onClick = onBack,
            modifier = Modifier.testTag("profile_auth_back")
        ) { Text("Назад") }
    }
    VelviLinCard(
        modifier = Modifier.testTag("profile_edit"),
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        cornerRadius = 22.dp
    ) {
        Text("Личные данные", style = MaterialTheme.typography.titleMedium)
        VelviLinField(nickname, { nickname = it }, Modifier.testTag("profile_nickname"), "Ник")
        VelviLinField(city, { city = it }, Modifier.testTag("profile_city"), "Город")
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Only the nickname decides whether saving is enabled; the city is sent as typed, possibly
        // empty.
        VelviLinPrimaryButton(
            title = if (busy) "Сохраняем…" else "Сохранить",
            onClick = { controller.save(nickname, city) },
            modifier = Modifier.testTag("profile.edit.save"),
            enabled = controller.canSave(nickname)
        )
        VelviLinSecondaryButton(
            text = "Выбрать аватар",
            onClick = {
                uploadTarget = controller
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            modifier = Modifier.testTag("profile_avatar")
        )
        VelviLinSecondaryButton(
            text = "Удалить аватар",
            onClick = { controller.deleteAvatar() },
            modifier = Modifier.testTag("profile_avatar_delete")
        )
    }
}
