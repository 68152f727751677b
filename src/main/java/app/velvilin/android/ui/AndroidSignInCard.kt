/*
 * Renders a sign-in card whose email and password fields feed both the sign-in button and the
 * sign-up button, while nickname and name feed only sign-up. The four field values are local
 * saveable state, so they survive recreation and reach the caller only through the callbacks on
 * click. The caller controls the loading flag, the error text and whether the developer button
 * appears.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
public fun AndroidSignInCard(
    error: String?,
    loading: Boolean,
    onSignIn: (String, String) -> Unit,
    onSignInVk: () -> Unit = {},
    onSignInDeveloper: () -> Unit = {},
    onSignUp: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    showDeveloperLogin: Boolean = false,
) {
    // The sign-in and sign-up actions share the email and password values here, so text typed once
    // is sent by whichever button is pressed.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }

    VelviLinCard(highlighted = true) {
        Text("Авторизация необязательна", style = MaterialTheme.typography.titleLarge)
        Text(
            "Приложение работает и без аккаунта. Войди, чтобы сохранить профиль и прогресс.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        VelviLinField(
            value = email,
            onValueChange = { email = it },
            label = "Email",
            modifier = Modifier.testTag("email_field"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        VelviLinField(
            value = password,
            onValueChange = { password = it },
            label = "Пароль",
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.testTag("password_field"),
        )
        // Any non-null error is shown, even an empty string; null hides the line.
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("sign_in_error"))
        }
        // While loading is true the button is disabled and its title changes. Otherwise it needs
        // both fields non-blank, so an email of "   " keeps it disabled.
        VelviLinPrimaryButton(
            title = if (loading) "Входим…" else "Войти",
            enabled = !loading && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.testTag("sign_in"),
            onClick = { onSignIn(email, password) },
        )
        VelviLinField(
            value = nickname,
            onValueChange = { nickname = it },
            label = "Ник для регистрации",
            modifier = Modifier.testTag("sign_up_nickname"),
        )
        // The name field has no test tag, and no enabled check reads it.
        VelviLinField(
            value = name,
            onValueChange = { name = it },
            label = "Имя",
        )
        // Nickname is required alongside email and password, but name is not, so sign-up can pass
        // an empty name.
        VelviLinSecondaryButton(
            text = "Создать аккаунт",
            enabled = !loading && email.isNotBlank() && password.isNotBlank() && nickname.isNotBlank(),
            modifier = Modifier.testTag("sign_up"),
            onClick = { onSignUp(email, password, nickname, name) },
        )
        // The VK button ignores the typed fields and is disabled only by loading.
        VelviLinSecondaryButton(
            text = "Войти через VK ID",
            enabled = !loading,
            modifier = Modifier.testTag("vk_sign_in"),
            onClick = onSignInVk,
        )
        // The developer button is composed only when the flag is set. Its default callback does
        // nothing.
        if (showDeveloperLogin) {
            VelviLinSecondaryButton(
                text = "Войти как разработчик",
                enabled = !loading,
                modifier = Modifier.testTag("dev_sign_in"),
                onClick = onSignInDeveloper,
            )
        }
    }
}
