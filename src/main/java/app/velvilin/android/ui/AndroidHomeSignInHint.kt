/*
 * Draws the home-screen card that asks a signed-out user to sign in: a title, a muted explanatory
 * line and a primary button that only calls onOpenProfile.
 */
package app.velvilin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidHomeSignInHint(onOpenProfile: () -> Unit) {
    VelviLinCard {
        Text("Твой профиль", style = MaterialTheme.typography.titleMedium)
        Text(
            "Войди, чтобы управлять профилем и своими записями на игры.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The test tag lets UI tests find and press this button.
        VelviLinPrimaryButton(
            "Войти",
            onOpenProfile,
            Modifier.testTag("home_open_profile"),
        )
    }
}
