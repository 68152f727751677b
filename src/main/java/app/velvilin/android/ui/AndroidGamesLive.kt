/*
 * Shows live games as a Compose section. The section renders nothing when there are no games and
 * no error, shows an info card when only an error is present, and otherwise shows a header with
 * the game count followed by one clickable card per game. Every card passes its own game to the
 * onOpen callback that the section receives.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.displayTitle
import app.velvilin.android.network.statusTitle

@Composable
fun AndroidGamesLiveSection(
    games: List<AndroidLiveGame>?,
    error: String?,
    onOpen: (AndroidLiveGame) -> Unit = {},
) {
    // A blank but non-null error still passes this check. With an empty list, it reaches the
    // header branch and shows a count of 0 with no cards.
    if (games.isNullOrEmpty() && error == null) return
    Column(Modifier.fillMaxWidth().testTag("games_live"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // When games exist, any error is ignored and the list is shown instead.
        if (!error.isNullOrBlank() && games.isNullOrEmpty()) {
            EmptyInfoCard("Эфиры", error)
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Сейчас в эфире", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text((games ?: emptyList()).size.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            games.orEmpty().forEach { game -> AndroidGamesLiveCard(game, onOpen) }
        }
    }
}

@Composable
fun AndroidGamesLiveCard(game: AndroidLiveGame, onOpen: (AndroidLiveGame) -> Unit) {
    VelviLinCard(
        Modifier.testTag(AndroidUiTags.gamesLive(game.id)),
        onClick = remember(game, onOpen) { { onOpen(game) } },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(game.displayTitle(), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(game.statusTitle(), color = MaterialTheme.colorScheme.primary)
        }
        Text(game.clubName.ifBlank { "Клуб не указан" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // listOfNotNull drops a judge name that is blank after trimming, and drops a null
        // tableStrength. For example, no judge, 5 events, hidden roles and no strength give "5
        // событий · Роли скрыты".
        Text(
            listOfNotNull(
                game.judgeName.trim().ifEmpty { null }?.let { "Судья $it" },
                "${game.eventCount} событий",
                if (game.rolesVisibleToViewers) "Роли открыты" else "Роли скрыты",
                game.tableStrength?.title,
            ).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
