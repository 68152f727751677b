/*
 * Shows a secondary button, tagged for tests, that runs the given callback only when enabled is
 * true and a callback is supplied.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun AndroidGamesOpenLiveButton(enabled: Boolean, onOpen: (() -> Unit)?) {
    // If enabled is false or the callback is null, nothing is drawn.
    if (enabled && onOpen != null) {
        VelviLinSecondaryButton(
            text = "Открыть эфир",
            onClick = onOpen,
            modifier = Modifier.testTag("games_open_live"),
        )
    }
}
