/*
 * Shows either a welcome screen or a player search screen, switched by one saved flag, and passes
 * sign-in status and errors only to the search screen.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidClosedPlayer

const val ANDROID_HELP_FIRST_LAUNCH = "https://app.sample-game.example/help/start/first-launch/"

@Composable
fun AndroidOnboarding(
    signingIn: Boolean,
    error: String?,
    onSkip: () -> Unit,
    onPickPlayer: (AndroidClosedPlayer) -> Unit,
) {
    // rememberSaveable keeps the flag across activity recreation, so rotating the device during
    // search stays on search.
    var searching by rememberSaveable { mutableStateOf(false) }
    if (searching) {
        AndroidOnboardingSearch(
            signingIn = signingIn,
            error = error,
            onBack = { searching = false },
            onPickPlayer = onPickPlayer,
        )
    } else {
        // Find sets the flag to open search, while skip goes straight to the caller.
        AndroidOnboardingWelcome(
            onFind = { searching = true },
            onSkip = onSkip,
        )
    }
}
