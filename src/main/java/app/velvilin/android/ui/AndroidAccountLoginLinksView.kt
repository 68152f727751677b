/*
 * Renders a profile screen that links a second sign-in method to the current session, driving an
 * AndroidAccountLoginLinksModel that is rebuilt whenever the session token changes. The model
 * loads on entry. A second login then arrives in one of two ways: as a proof published through
 * AndroidAccountLinkBridge after startVk, or as an email and password passed to connectEmail.
 * While the model holds a preview, the screen offers confirm or cancelPreview in place of the
 * login inputs. Every action button is disabled while the model is busy.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.velvilin.android.AndroidAccountLinkBridge
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidAccountLoginLinksView(
    session: AndroidSession,
    onSession: (AndroidSession) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the token, so a new session gets a fresh model and source. The onSession lambda is
    // captured once per token and not refreshed on later recompositions.
    val model = remember(session.token) {
        AndroidAccountLoginLinksModel(LiveAndroidAccountLoginLinksSource(session.token, onSession), scope)
    }
    // Read through a state delegate, so each change to the bridge's proof recomposes this screen
    // and restarts the proof effect below.
    val proof by AndroidAccountLinkBridge.proof
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Runs once per token, so recomposing with the same token does not reload.
    LaunchedEffect(session.token) { model.load() }
    // The proof waits while the model is busy, then is consumed before its result is routed:
    // success with a token goes to acceptToken, anything else to failSecondLogin. A null proof
    // does nothing.
    LaunchedEffect(proof, model.busy) {
        // Returning here leaves the proof unconsumed. When busy turns false, the effect restarts
        // and handles the proof then.
        if (model.busy) return@LaunchedEffect
        proof?.let {
            AndroidAccountLinkBridge.consume()
            it.onSuccess { token -> token?.let(model::acceptToken) ?: model.failSecondLogin() }.onFailure { model.failSecondLogin() }
        }
    }
    DisposableEffect(model) {
        // Don't keep the typed password around once the screen is gone.
        onDispose {
            password = ""
            // Keyed on model, so a token change closes the old model just as leaving the screen
            // does.
            model.close()
        }
    }
    // System back goes to the same onBack as the top text button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 20.dp + androidTabBarClearance())
            .testTag("profile_login_methods"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("Назад") }
        Text("Способы входа", style = androidx.compose.material3.MaterialTheme.typography.headlineMedium)
        Text(
            "Подключите другой способ входа, чтобы сохранить один профиль, игры и права клуба.",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Names come from methodName joined with the default ", " separator, so ["vk", "email"]
        // shows "VK, Почта". An empty list hides the line.
        if (model.methods.isNotEmpty()) {
            Text("Подключено: ${model.methods.joinToString { methodName(it) }}")
        }
        val preview = model.preview
        // A pending preview replaces both login paths until it is confirmed or cancelled.
        if (preview != null) {
            Text("Связать с профилем «${preview.sourceNickname}»?", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
            Text("Оба входа будут открывать текущий профиль. Игры и права сохранятся.")
            VelviLinPrimaryButton(
                title = "Связать аккаунты",
                onClick = model::confirm,
                enabled = !model.busy,
                modifier = Modifier.testTag("profile_login_confirm"),
            )
            VelviLinSecondaryButton(text = "Отмена", onClick = model::cancelPreview, enabled = !model.busy)
        } else {
            VelviLinPrimaryButton(
                title = "Подтвердить VK",
                onClick = AndroidAccountLinkBridge.startVk,
                enabled = !model.busy,
                modifier = Modifier.testTag("profile_login_vk"),
            )
            Text("Или подтвердите существующий вход по почте", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
            VelviLinField(
                value = email,
                onValueChange = { email = it },
                label = "Почта",
                modifier = Modifier.testTag("profile_login_email"),
            )
            VelviLinField(
                value = password,
                onValueChange = { password = it },
                label = "Пароль",
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.testTag("profile_login_password"),
            )
            // The pair is copied before the password is cleared, so connectEmail still gets the
            // typed password while the field empties at once and the email stays. Blank or
            // whitespace-only input keeps the button disabled.
            VelviLinSecondaryButton(
                text = "Подтвердить вход",
                onClick = { val value = email to password; password = ""; model.connectEmail(value.first, value.second) },
                enabled = !model.busy && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.testTag("profile_login_email_sign_in"),
            )
        }
        // These status lines are independent and can show together. The error text is shown
        // exactly as the model supplies it.
        if (model.busy) Text("Проверяем второй вход…")
        if (model.linked) Text("Способы входа связаны")
        model.error?.let { Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error) }
    }
}

/**
 * Unknown method ids pass through unchanged, so "google" is shown as "google".
 */
private fun methodName(value: String) = when (value) {
    "vk" -> "VK"
    "apple" -> "Apple"
    "email" -> "Почта"
    else -> value
}
