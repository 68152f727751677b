/*
 * Renders the guest profile, which either shows a sign-in prompt card or, after the user taps
 * "Войти" or "Создать аккаунт", swaps in AndroidSignInCard with a back button. A single saved flag
 * chooses between the two views. VK sign-in goes straight to onSignInVk without opening the form.
 * Error, loading and every callback are passed to the sign-in card unchanged.
 */
package app.velvilin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun AndroidProfileGuest(
    error: String?,
    loading: Boolean,
    onSignIn: (String, String) -> Unit,
    onSignInVk: () -> Unit,
    onSignInDeveloper: () -> Unit,
    onSignUp: (login: String, email: String, password: String, displayName: String) -> Unit,
) {
    // rememberSaveable keeps the chosen view across configuration changes such as rotation, so an
    // open form is not reset.
    var showAuth by rememberSaveable { mutableStateOf(false) }
    if (showAuth) {
        TextButton(
            onClick = { showAuth = false },
            modifier = Modifier.testTag("profile_auth_back"),
        ) { Text("Назад в профиль") }
        AndroidSignInCard(
            error = error,
            loading = loading,
            onSignIn = onSignIn,
            onSignInVk = onSignInVk,
            onSignInDeveloper = onSignInDeveloper,
            onSignUp = onSignUp,
        )
        // The early return stops the guest card from also rendering beneath the sign-in form.
        return
    }
    VelviLinCard(Modifier.testTag("profile_guest"), true) {
        Text("Это твой профиль", style = MaterialTheme.typography.titleLarge)
        Text(
            "Войди, чтобы сохранить ник, клуб и прогресс между устройствами.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        VelviLinPrimaryButton(
            title = "Войти",
            onClick = { showAuth = true },
            modifier = Modifier.testTag("profile_auth_open"),
        )
        // This is disabled while loading so a second VK request cannot start. The other two
        // buttons stay enabled because they only switch the view.
        VelviLinSecondaryButton(
            text = "Войти через VK ID",
            onClick = onSignInVk,
            modifier = Modifier.testTag("vk_sign_in"),
            enabled = !loading,
        )
        VelviLinSecondaryButton(
            text = "Создать аккаунт",
            onClick = { showAuth = true },
            modifier = Modifier.testTag("sign_up"),
        )
    }
}
