package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

/**
 * Opens the game's stream [url] in an external viewer chosen by the system. Rendered as a single
 * button when a URL exists; hidden when it is blank. Failures (e.g. no handler installed) are
 * swallowed.
 */
@Composable
fun AndroidGamesStreamButton(url: String) {
    // isBlank also treats a whitespace-only URL as absent.
    if (url.isBlank()) return
    val context = LocalContext.current
    val open = remember(context, url) { {
        // runCatching turns a crash (for example, no app handles the URI) into a silent no-op.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        // Discards the Result so the lambda returns Unit, as onClick expects.
        Unit
    } }
    VelviLinSecondaryButton(
        text = "Открыть трансляцию",
        onClick = open,
        modifier = Modifier.testTag("games_stream"),
    )
}
