/*
 * Renders a share control for an upcoming game: a labelled button shares the invite, and an icon
 * opens a menu of other share formats. Every path goes through the local share function, which
 * hands text to the caller's handler if there is one, or else uses the system share helper. The
 * only state is whether the menu is open.
 */
package app.velvilin.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidShareMode
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.inviteText

@Composable
fun AndroidGamesShareButton(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    onShare: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    // A registered user is asked to invite friends, while anyone else shares the game itself.
    val label = if (registered) "Позвать друзей" else "Поделиться игрой"
    // Passes the text to the caller when a handler is given, otherwise shares through the system.
    fun share(mode: AndroidShareMode) {
        // With a handler, only Link mode sends the game URL built from event.id; Story and Qr both
        // send the same invite text. The fallback after ?: runs only when onShare is null, because
        // invoke returns Unit otherwise.
        onShare?.invoke(
            if (mode == AndroidShareMode.Link) "https://games.app.example/games/${event.id}" else event.inviteText(),
        ) ?: shareEventInvite(context, event, mode)
    }

    Row {
        VelviLinCompactSecondaryButton(label, { share(AndroidShareMode.Invite) }, Modifier.testTag("games_share"))
        Spacer(Modifier.weight(1f))
        Box {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier.testTag("games.share.formats"),
            ) {
                Icon(Icons.Default.Share, contentDescription = "Форматы шаринга")
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Each entry pairs a menu title with its share mode and test tag, and a click
                // closes the menu before sharing.
                listOf(
                    Triple("Сторис / статус", AndroidShareMode.Story, "games_share_story"),
                    Triple("QR на месте", AndroidShareMode.Qr, "games_share_qr"),
                    Triple("Ссылка", AndroidShareMode.Link, "games_share_link"),
                ).forEach { (title, mode, testTag) ->
                    DropdownMenuItem(
                        text = { Text(title) },
                        onClick = {
                            menuExpanded = false
                            share(mode)
                        },
                        modifier = Modifier.testTag(testTag),
                    )
                }
            }
        }
    }
}
