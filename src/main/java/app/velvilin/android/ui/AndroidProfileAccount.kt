/*
 * Builds the Compose account-settings screen for a signed-in session. It has a card that saves a
 * recovery password for the session email, a card that deletes the account behind a confirmation
 * dialog, and a page that stacks them with sign-out. Both cards run their network call on a plain
 * background Thread. They post back to the main looper through a Handler before writing Compose
 * state, so the busy flags, the error text and the callbacks are only touched on the main thread.
 * Deleting the account reuses the page's sign-out callback.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.androidDeleteError
import app.velvilin.android.network.androidRecoveryError
import app.velvilin.android.network.deleteAndroidAccount
import app.velvilin.android.network.saveAndroidRecoveryPassword
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidProfileRecoveryCard(
    session: AndroidSession,
    onSaved: () -> Unit,
) {
    // The typed passwords and error live in rememberSaveable, so they survive configuration
    // changes. The busy flag uses remember, so it starts false again after one.
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // With the email present, a password of "abcdefgh" and a matching confirmation give true,
    // while a 7-character "abcdefg" gives false. The result is false while saving, so a second tap
    // can't start another thread. A session without an email can never save.
    val canSave = password.length >= 8 &&
        password == confirm &&
        session.email != null &&
        !saving

    VelviLinCard(
        modifier = Modifier.testTag("profile_recovery"),
        tone = VelviLinCardTone.Ios,
        spacing = 16.dp,
        contentPadding = 22.dp,
    ) {
        Text(
            text = "Пароль для входа",
            style = VelviLinReferenceType.systemHeadline,
        )
        Text(
            text = "Сохрани пароль к этому email, чтобы не потерять аккаунт, " +
                "если вход через Apple перестанет работать.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This fallback pairs with the email check in canSave, which keeps the button disabled in
        // that case.
        Text(
            text = session.email ?: "Email не указан",
            style = VelviLinReferenceType.systemHeadline,
        )
        VelviLinField(
            value = password,
            onValueChange = { password = it },
            label = "Новый пароль",
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.testTag("profile_recovery_password"),
        )
        VelviLinField(
            value = confirm,
            onValueChange = { confirm = it },
            label = "Повтори пароль",
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.testTag("profile_recovery_confirm"),
        )
        // The error is cleared at the start of every save attempt, so only the latest failure is
        // shown.
        error?.let { text ->
            Text(text, color = MaterialTheme.colorScheme.error)
        }
        VelviLinPrimaryButton(
            title = if (saving) "Сохраняем…" else "Сохранить пароль",
            enabled = canSave,
            modifier = Modifier.testTag("profile_recovery_save"),
            onClick = {
                saving = true
                error = null
                Thread {
                    // Runs on the background thread and reads the password as it was at click
                    // time. The returned value is a Result that is folded below, so failures
                    // arrive as values rather than thrown exceptions.
                    val result = saveAndroidRecoveryPassword(session.token, password)
                    // Posting to the main looper moves the state writes and onSaved back onto the
                    // UI thread.
                    Handler(Looper.getMainLooper()).post {
                        saving = false
                        // Success only calls onSaved and leaves the typed fields as they are. The
                        // parent decides whether to hide this card.
                        result.fold(
                            onSuccess = { onSaved() },
                            onFailure = { error = androidRecoveryError(it) },
                        )
                    }
                }.start()
            },
        )
    }
}

@Composable
fun AndroidProfileDeleteCard(
    session: AndroidSession,
    onDeleted: () -> Unit,
) {
    // showConfirm opens the dialog. deleting disables the card button and stops the dialog from
    // being dismissed while the request runs.
    var showConfirm by rememberSaveable { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    VelviLinCard(
        modifier = Modifier.testTag("profile_delete"),
        tone = VelviLinCardTone.Ios,
        spacing = 16.dp,
        contentPadding = 22.dp,
    ) {
        Text(
            text = "Удалить аккаунт",
            style = VelviLinReferenceType.systemHeadline,
        )
        Text(
            text = "Профиль VelviLin, сессии и пуш-токены будут удалены. Это нельзя отменить.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        error?.let { text ->
            Text(text, color = MaterialTheme.colorScheme.error)
        }
        // This button only opens the confirmation dialog; the actual deletion starts from the
        // dialog's confirm action.
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("profile_delete_button"),
            enabled = !deleting,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
            ),
            onClick = { showConfirm = true },
        ) {
            Text(if (deleting) "Удаляем…" else "Удалить аккаунт")
        }
    }

    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { if (!deleting) showConfirm = false },
            title = { Text("Удалить аккаунт?") },
            text = {
                Text("Мы удалим профиль и отключим пуши. Действие нельзя отменить.")
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("profile_delete_confirm"),
                    enabled = !deleting,
                    onClick = {
                        deleting = true
                        error = null
                        Thread {
                            // runCatching turns any exception from the delete call into a failure.
                            // Each branch posts its own state update to the main thread.
                            runCatching { deleteAndroidAccount(session.token) }
                                .fold(
                                    onSuccess = {
                                        Handler(Looper.getMainLooper()).post {
                                            deleting = false
                                            showConfirm = false
                                            // The dialog is closed first, then onDeleted runs,
                                            // which on the account page is the sign-out callback.
                                            onDeleted()
                                        }
                                    },
                                    onFailure = { throwable ->
                                        Handler(Looper.getMainLooper()).post {
                                            deleting = false
                                            showConfirm = false
                                            // On failure the dialog closes and the mapped message
                                            // appears inside the card, and the delete button
                                            // becomes enabled again.
                                            error = androidDeleteError(throwable)
                                        }
                                    },
                                )
                        }.start()
                    },
                ) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.testTag("profile_delete_cancel"),
                    onClick = { showConfirm = false },
                ) {
                    Text("Отмена")
                }
            },
        )
    }
}

@Composable
internal fun AndroidProfileAccountPage(
    session: AndroidSession,
    recoverySaved: Boolean,
    signOutBlock: String?,
    onBack: () -> Unit,
    onRecoverySaved: () -> Unit,
    onDeleted: () -> Unit,
    showBackButton: Boolean = true,
    onSignOut: () -> Unit,
) {
    // The system back handler is always registered, even when the visible back button and title
    // are hidden.
    BackHandler(onBack = onBack)
    if (showBackButton) {
    TextButton(
        modifier = Modifier.testTag("profile_auth_back"),
        onClick = onBack,
    ) {
        Text("← Назад")
    }
    Text("Аккаунт", style = VelviLinReferenceType.title2)
    }
    // A non-null signOutBlock is only shown as error-coloured text above the account actions.
    signOutBlock?.let { blocker ->
        Text(
            text = blocker,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The recovery card is shown only while the session needs credentials and the caller hasn't
    // yet reported them saved. onRecoverySaved lets the caller flip recoverySaved and hide the
    // card.
    if (session.requiresRecoveryCredentials && !recoverySaved) {
        AndroidProfileRecoveryCard(session = session, onSaved = onRecoverySaved)
    }
    VelviLinSecondaryButton(
        text = "Выйти",
        modifier = Modifier.testTag("sign_out"),
        onClick = onSignOut,
    )
    // A successful deletion signs out without the recovery check that guards the sign-out button.
    AndroidProfileDeleteCard(session = session, onDeleted = onDeleted)
}
