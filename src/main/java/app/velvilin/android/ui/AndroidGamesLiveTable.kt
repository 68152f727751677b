/*
 * Draws the table of a live game from an AndroidLiveGame. If there are no players, it shows an
 * empty-info card and stops. Otherwise it builds one column with three parts: a "now" panel of
 * events for viewers who are not spectators, a table-strength line when one exists, and one seat
 * per player in list order. Role visibility is worked out once and passed to both the now panel
 * and every seat label, so the two never disagree.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.detail
import app.velvilin.android.network.roleLabel

@Composable
fun AndroidGamesLiveTable(
    game: AndroidLiveGame,
    spectator: Boolean,
    events: List<AndroidLiveEvent> = emptyList(),
) {
    val players = game.players
    if (players.isEmpty()) {
        EmptyInfoCard(
            "Стол",
            "Состав стола ещё не опубликован."
        )
        // The early return keeps the column, with its test tag, out of the tree when the seat list
        // is empty.
        return
    }
    // Roles open only when the game allows it and the viewer is not a spectator. For example,
    // rolesVisibleToViewers true with spectator true gives false.
    val rolesVisible = game.rolesVisibleToViewers && !spectator
    Column(
        modifier = Modifier.fillMaxWidth().testTag("games_live_table"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Spectators never get the now panel, so the events argument has no effect for them.
        if (!spectator) {
            AndroidGamesLiveNow(
                events = events,
                rolesOpen = rolesVisible,
                finished = game.liveStatus == "finished",
            )
        }
        // The strength line is drawn only when tableStrength is non-null.
        game.tableStrength?.let { strength ->
            Text(
                text = strength.detail(),
                modifier = Modifier.testTag("games_live_strength"),
                color = MaterialTheme.colorScheme.primary
            )
        }
        for (player in players) {
            AndroidGamesLiveSeat(player = player, role = player.roleLabel(rolesVisible))
        }
    }
}
